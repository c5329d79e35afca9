/*
 * Wires the menu's two buttons, each of which builds and shows its own dialog on click. Feedback
 * puts an EditText in the dialog and hands non-blank text to Network.feedbackAPI when Send is
 * pressed. Reset asks for confirmation, then calls Globals.reset, sets an OK result carrying the
 * boolean extra "reset" and finishes. Cancel in either dialog only dismisses it.
 */
package edu.bridarel;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * The toolbar menu: send feedback, or reset everything. A reset returns "reset" true to
 * DashboardActivity, which then rebuilds; back returns no result.
 */
public class MenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        findViewById(R.id.button_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The EditText is final so the Send listener can read it when the button is
                // pressed, long after this onClick has returned.
                final EditText comment = new EditText(MenuActivity.this);
                AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                builder.setTitle(R.string.feedback);
                builder.setView(comment);
                builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Text made only of whitespace is dropped here, but text that passes is
                        // sent as typed, not trimmed.
                        if (comment.getText().toString().trim().length() > 0)
                            (new Network(MenuActivity.this)).feedbackAPI(comment.getText().toString());
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.create().show();
            }
        });

        findViewById(R.id.button_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                builder.setTitle(R.string.reset);
                builder.setMessage(R.string.reset_confirm);
                builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Clearing the state comes before setResult and finish, so it is already
                        // reset when the caller receives the result and rebuilds.
                        Globals.reset(MenuActivity.this);
                        setResult(RESULT_OK, new Intent().putExtra("reset", true));
                        finish();
                    }
                });
                // A null listener makes Cancel just dismiss the dialog, so nothing is reset and no
                // result is set.
                builder.setNegativeButton("Cancel", null);
                builder.create().show();
            }
        });
    }
}
