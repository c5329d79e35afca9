/*
 * Shows a welcome layout with two paths to an end layout. Start opens HookQuestionActivity for
 * result with request code 0, skip swaps the layouts right away, and the back button is ignored.
 * When the questions report they are finished, the end text is chosen from a string array using an
 * index sent back by that activity. The end button opens DashboardActivity and finishes this one.
 */
package edu.bridarel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class HookActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hook);

        findViewById(R.id.button_hookstart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(
                        new Intent(HookActivity.this, HookQuestionActivity.class),
                        0);
            }
        });

        findViewById(R.id.button_hookskip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping shows the end layout with its layout-defined text, because only the
                // result path replaces that text.
                findViewById(R.id.layout_hook_welcome).setVisibility(View.GONE);
                findViewById(R.id.layout_hook_end).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.button_hookend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HookActivity.this, DashboardActivity.class));
                // Finishing removes this screen from the back stack, so leaving the dashboard does
                // not return here.
                finish();
            }
        });
    }

    // Prevent back button from working.
    @Override
    public void onBackPressed() { /* Do Nothing */ }

    /**
     * Called when HookQuestionActivity completes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is null when the question activity returns without result data, and a missing
        // hasFinished means not finished. In both cases the welcome layout stays. A missing
        // hookendblurb defaults to index 0, the first blurb.
        if (requestCode == 0 && data != null && data.getBooleanExtra("hasFinished", false)) {
            ((TextView) findViewById(R.id.hookendtextview)).setText(
                    getResources().getStringArray(R.array.hookendtext_array)[data.getIntExtra("hookendblurb", 0)]
            );

            findViewById(R.id.layout_hook_welcome).setVisibility(View.GONE);
            findViewById(R.id.layout_hook_end).setVisibility(View.VISIBLE);
        }
    }
}
