/*
 * Runs a four-step multiple-choice questionnaire inside one activity by swapping layouts. jumpNext
 * waits briefly on a worker thread, then loads a question's layout and calls the matching viewQ
 * method on the UI thread. Each viewQ method records which question is showing in currentQ,
 * restores any earlier pick from the shared answers array, and wires its rows so that a tap stores
 * the choice and moves on. Horizontal flings move forward or back based on currentQ alone. After
 * question 4, endHook turns the answers to questions 3 and 4 into a result number, returns it to
 * the caller, hands the answers to Network and closes.
 */
package edu.bridarel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

/**
 * The answers array lasts across all four screens because setContentView replaces only the views,
 * not this activity's fields.
 */
public class HookQuestionActivity extends AppCompatActivity {

    /**
     * Turns the raw touches passed in by onTouchEvent into fling callbacks for GestureListener.
     */
    private GestureDetectorCompat gDetector;

    /**
     * Number of the question on screen, from 1 to 4; each viewQ method sets it and onFling reads
     * it to choose where a swipe goes.
     */
    private int currentQ;

    // Answers
    private int[] answers = new int[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first layout is set only after jumpNext's delay, not within onCreate itself.
        jumpNext(1);
        // Slide in from left
        overridePendingTransition(R.anim.anim_slide_in_left, 0);

        gDetector = new GestureDetectorCompat(this, new GestureListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector first so flings are seen; the default handling and its
        // return value are then kept.
        this.gDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Maps a fling to the next or previous question, or to leaving the activity, depending on
     * currentQ.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only the sign of the horizontal speed is checked, so any negative velocityX counts
            // as next, and everything else counts as back, including zero or a mostly vertical
            // fling.
            if (velocityX < 0) { // Swipe left (next)
                switch (currentQ) {
                    case 1:
                        jumpNext(2);
                        break;
                    case 2:
                        jumpNext(3);
                        break;
                    case 3:
                        jumpNext(4);
                        break;
                    case 4:
                        // A forward swipe on question 4 ends the questionnaire even if no choice
                        // was made, which leaves answers[3] at 0.
                        endHook();
                        break;
                } // switch
            } // if swipe left

            else { // Swipe right (back)
                switch (currentQ) {
                    case 1:
                        // Backing out of question 1 closes the activity without setting a result.
                        finish();
                        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                        break;
                    case 2:
                        jumpNext(1);
                        break;
                    case 3:
                        jumpNext(2);
                        break;
                    case 4:
                        jumpNext(3);
                        break;
                } // switch
            } // else swipe right (back)

            // Reports the fling as consumed in every case.
            return true;
        } // onFling()
    } // GestureListener

    /*
     * HOOK QUESTION 1
     */
    private void viewQ1() {
        // Runs right after setContentView(hook_q1), so the lookups below find this layout's views.
        currentQ = 1;

        final CheckBox a1 = (CheckBox) findViewById(R.id.checkbox_a1);
        final CheckBox a2 = (CheckBox) findViewById(R.id.checkbox_a2);
        final CheckBox a3 = (CheckBox) findViewById(R.id.checkbox_a3);
        final CheckBox a4 = (CheckBox) findViewById(R.id.checkbox_a4);

        // Restores an earlier choice, e.g. answers[0] == 3 checks a3 after a swipe back from
        // question 2; 0 means unanswered and leaves every box clear.
        switch (answers[0]) {
            case 1:
                a1.setChecked(true);
                break;
            case 2:
                a2.setChecked(true);
                break;
            case 3:
                a3.setChecked(true);
                break;
            case 4:
                a4.setChecked(true);
                break;
            default:
                // No answer selected
                break;
        }

        // Each row acts like a radio button: it checks its own box, clears the other three, stores
        // its value (1 to 4) in answers[0], then moves on to question 2.
        findViewById(R.id.row_a1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a1.setChecked(true);
                a2.setChecked(false);
                a3.setChecked(false);
                a4.setChecked(false);
                answers[0] = 1;
                jumpNext(2);
            }
        });

        findViewById(R.id.row_a2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a1.setChecked(false);
                a2.setChecked(true);
                a3.setChecked(false);
                a4.setChecked(false);
                answers[0] = 2;
                jumpNext(2);
            }
        });

        findViewById(R.id.row_a3).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a1.setChecked(false);
                a2.setChecked(false);
                a3.setChecked(true);
                a4.setChecked(false);
                answers[0] = 3;
                jumpNext(2);
            }
        });

        findViewById(R.id.row_a4).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a1.setChecked(false);
                a2.setChecked(false);
                a3.setChecked(false);
                a4.setChecked(true);
                answers[0] = 4;
                jumpNext(2);
            }
        });
    } // viewQ1()

    /*
     * HOOK QUESTION 2
     */
    private void viewQ2() {
        // Values 5 to 8 continue the numbering from question 1, so a stored number names both the
        // question and the option.
        currentQ = 2;

        final CheckBox a5 = (CheckBox) findViewById(R.id.checkbox_a5);
        final CheckBox a6 = (CheckBox) findViewById(R.id.checkbox_a6);
        final CheckBox a7 = (CheckBox) findViewById(R.id.checkbox_a7);
        final CheckBox a8 = (CheckBox) findViewById(R.id.checkbox_a8);

        // Restores the stored pick, or leaves all four boxes clear when answers[1] is 0.
        switch (answers[1]) {
            case 5:
                a5.setChecked(true);
                break;
            case 6:
                a6.setChecked(true);
                break;
            case 7:
                a7.setChecked(true);
                break;
            case 8:
                a8.setChecked(true);
                break;
            default:
                // No answer selected
                break;
        }

        findViewById(R.id.row_a5).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a5.setChecked(true);
                a6.setChecked(false);
                a7.setChecked(false);
                a8.setChecked(false);
                answers[1] = 5;
                jumpNext(3);
            }
        });

        findViewById(R.id.row_a6).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a5.setChecked(false);
                a6.setChecked(true);
                a7.setChecked(false);
                a8.setChecked(false);
                answers[1] = 6;
                jumpNext(3);
            }
        });

        findViewById(R.id.row_a7).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a5.setChecked(false);
                a6.setChecked(false);
                a7.setChecked(true);
                a8.setChecked(false);
                answers[1] = 7;
                jumpNext(3);
            }
        });

        findViewById(R.id.row_a8).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a5.setChecked(false);
                a6.setChecked(false);
                a7.setChecked(false);
                a8.setChecked(true);
                answers[1] = 8;
                jumpNext(3);
            }
        });
    } // viewQ2()

    /*
     * HOOK QUESTION 3
     */
    private void viewQ3() {
        // The values 9 to 12 stored in answers[2] are later read by calculateEndHookBlurb.
        currentQ = 3;

        final CheckBox a9 = (CheckBox) findViewById(R.id.checkbox_a9);
        final CheckBox a10 = (CheckBox) findViewById(R.id.checkbox_a10);
        final CheckBox a11 = (CheckBox) findViewById(R.id.checkbox_a11);
        final CheckBox a12 = (CheckBox) findViewById(R.id.checkbox_a12);

        switch (answers[2]) {
            case 9:
                a9.setChecked(true);
                break;
            case 10:
                a10.setChecked(true);
                break;
            case 11:
                a11.setChecked(true);
                break;
            case 12:
                a12.setChecked(true);
                break;
            default:
                // No answer selected
                break;
        }

        findViewById(R.id.row_a9).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a9.setChecked(true);
                a10.setChecked(false);
                a11.setChecked(false);
                a12.setChecked(false);
                answers[2] = 9;
                jumpNext(4);
            }
        });

        findViewById(R.id.row_a10).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a9.setChecked(false);
                a10.setChecked(true);
                a11.setChecked(false);
                a12.setChecked(false);
                answers[2] = 10;
                jumpNext(4);
            }
        });

        findViewById(R.id.row_a11).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a9.setChecked(false);
                a10.setChecked(false);
                a11.setChecked(true);
                a12.setChecked(false);
                answers[2] = 11;
                jumpNext(4);
            }
        });

        findViewById(R.id.row_a12).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a9.setChecked(false);
                a10.setChecked(false);
                a11.setChecked(false);
                a12.setChecked(true);
                answers[2] = 12;
                jumpNext(4);
            }
        });
    } // viewQ3()

    /*
     * HOOK QUESTION 4
     */
    private void viewQ4() {
        // Question 4 has five options, 13 to 17, and a tap ends the questionnaire at once through
        // endHook.
        currentQ = 4;
        final CheckBox a13 = (CheckBox) findViewById(R.id.checkbox_a13);
        final CheckBox a14 = (CheckBox) findViewById(R.id.checkbox_a14);
        final CheckBox a15 = (CheckBox) findViewById(R.id.checkbox_a15);
        final CheckBox a16 = (CheckBox) findViewById(R.id.checkbox_a16);
        final CheckBox a17 = (CheckBox) findViewById(R.id.checkbox_a17);

        switch (answers[3]) {
            case 13:
                a13.setChecked(true);
                break;
            case 14:
                a14.setChecked(true);
                break;
            case 15:
                a15.setChecked(true);
                break;
            case 16:
                a16.setChecked(true);
                break;
            case 17:
                a17.setChecked(true);
                break;
            default:
                // No answer selected
                break;
        }

        findViewById(R.id.row_a13).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a13.setChecked(true);
                a14.setChecked(false);
                a15.setChecked(false);
                a16.setChecked(false);
                a17.setChecked(false);
                answers[3] = 13;
                endHook();
            }
        });

        findViewById(R.id.row_a14).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a13.setChecked(false);
                a14.setChecked(true);
                a15.setChecked(false);
                a16.setChecked(false);
                a17.setChecked(false);
                answers[3] = 14;
                endHook();
            }
        });

        findViewById(R.id.row_a15).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a13.setChecked(false);
                a14.setChecked(false);
                a15.setChecked(true);
                a16.setChecked(false);
                a17.setChecked(false);
                answers[3] = 15;
                endHook();
            }
        });

        findViewById(R.id.row_a16).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a13.setChecked(false);
                a14.setChecked(false);
                a15.setChecked(false);
                a16.setChecked(true);
                a17.setChecked(false);
                answers[3] = 16;
                endHook();
            }
        });

        findViewById(R.id.row_a17).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                a13.setChecked(false);
                a14.setChecked(false);
                a15.setChecked(false);
                a16.setChecked(false);
                a17.setChecked(true);
                answers[3] = 17;
                endHook();
            }
        });
    } // viewQ4()

    /**
     * Load the given question's layout after a short delay
     */
    private void jumpNext(final int questionNumber) {
        // A new thread only sleeps for 100 ms, then posts the layout swap back to the UI thread,
        // because setContentView and findViewById must run there.
        t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    runOnUiThread (new Runnable() {
                        @Override
                        public void run() {
                            // A number outside 1 to 4 matches no branch and leaves the current
                            // screen as it is.
                            if (questionNumber == 1) {
                                setContentView(R.layout.hook_q1);
                                viewQ1();
                            }
                            if (questionNumber == 2) {
                                setContentView(R.layout.hook_q2);
                                viewQ2();
                            }
                            if (questionNumber == 3) {
                                setContentView(R.layout.hook_q3);
                                viewQ3();
                            }
                            if (questionNumber == 4) {
                                setContentView(R.layout.hook_q4);
                                viewQ4();
                            } // if
                        }
                    });
                }
                catch (InterruptedException e) {
                    // If the sleep is interrupted, the swap is skipped and only a stack trace is
                    // printed.
                    e.printStackTrace();
                }
            }
        });

        t.start();
    }

    /**
     * Holds the most recent delay thread; each jumpNext call replaces it and nothing waits on it.
     */
    private Thread t=null;

    // Maps the answers to questions 3 and 4 to an end blurb number (0 if nothing matches)
    private int calculateEndHookBlurb() {
        // Checks run in order and the first match wins, so a choice of 13 gives 1 whatever
        // question 3 holds.
        if (answers[3] == 13) {
            return 1;
        }

        // E.g. answers[2] = 10 and answers[3] = 14 return 2 here.
        if (answers[3] == 14 && (answers[2] == 9 || answers[2] == 10)) {
            return 2;
        }

        // Because 15 with 10 is caught here, the next check can only reach 15 together with 9.
        if (answers[3] == 15 && answers[2] == 10) {
            return 3;
        }

        if ((answers[3] == 15 && answers[2] == 9) ||
                (answers[3] == 16 && (answers[2] == 9 || answers[2] == 10))) {
            return 4;
        }

        if (answers[3] == 17 && (answers[2] == 9 ||
                answers[2] == 10)) {
            return 5;
        }

        // By this point every answers[2] of 10 paired with a picked question 4 has already
        // returned, so this yields 6 only when question 4 is unanswered and question 3 is 9 or 10.
        if ((answers[3] == 0 && (answers[2] == 9) || answers[2] == 10)) {
            return 6;
        }

        // Choice 14 with question 3 at 11, 12 or unanswered, or question 4 unanswered with
        // question 3 at 11 or 12, gives 7.
        if ((answers[3] == 14 &&
                (answers[2] == 11 || answers[2] == 12 || answers[2] == 0)) ||
                (answers[3] == 0 && (answers[2] == 11 || answers[2] == 12))) {
            return 7;
        }

        if ((answers[3] == 15 || answers[3] == 16) &&
                (answers[2] == 11 || answers[2] == 12)) {
            return 8;
        }

        if (answers[3] == 17 &&
                (answers[2] == 11 || answers[2] == 12)) {
            return 9;
        }

        // Question 3 skipped, e.g. by swiping past it, with 15, 16 or 17 picked on question 4
        // gives 10.
        if (answers[2] == 0 &&
                (answers[3] == 15 || answers[3] == 16 || answers[3] == 17)) {
            return 10;
        }

        // Both questions skipped gives 11.
        if (answers[2] == 0 && answers[3] == 0) {
            return 11;
        }

        // Every pair the listeners can store (0 or 9 to 12, with 0 or 13 to 17) is matched above,
        // so 0 comes back only for other values.
        return 0;
    }

    private void endHook() {
        // Reached either by tapping a question 4 row or by a forward fling on question 4.
        int seq = calculateEndHookBlurb();

        // Send results back to the calling activity
        Intent results = new Intent();
        // These extras carry the blurb number and a completion flag under these keys for the
        // calling activity.
        results.putExtra("hookendblurb", seq);
        results.putExtra("hasFinished",true);
        // The result has to be set before finish() for the caller to receive it.
        setResult(RESULT_OK, results);

        // Send data to API
        Network net = new Network(this);
        // Hands over all four stored answers, with zeros for any question that was skipped.
        net.hookQuestionsAPI(this.answers);

        // The transition override must follow finish() to apply to this exit.
        finish();
        // Slide out to left
        overridePendingTransition(0, R.anim.anim_slide_out_left);
    } // endHook()

    @Override
    public void onBackPressed() {
        // Back closes the whole questionnaire from any question, rather than stepping back one,
        // and sets no result.
        finish();
        // Slide out to right
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }
}
