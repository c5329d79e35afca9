package edu.bridarel;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

/**
 * A page which displays dashboard, logs, my plan, and quit tool pages.
 */
public class DashboardActivity extends AppCompatActivity {

    /**
     * One Tab pairs an icon with its label. Only the label receives the click listener, so tapping
     * the icon alone does not switch tabs.
     */
    private class Tab {
        private ImageView icon;
        private TextView text;

        public Tab(ImageView icon, TextView text) {
            this.icon = icon;
            this.text = text;
        }

        /**
         * Highlights the tab in orange when flag is true, otherwise paints both icon and label
         * white.
         */
        public void setTab(boolean flag) {
            if(flag) {
                icon.setColorFilter(getResources().getColor(android.R.color.holo_orange_dark));
                text.setTextColor(getResources().getColor(R.color.app_orange));
            } else {
                icon.setColorFilter(getResources().getColor(android.R.color.white));
                text.setTextColor(getResources().getColor(android.R.color.white));
            }
        }

        public void setOnClickListener(View.OnClickListener listener) {
            text.setOnClickListener(listener);
        }
    }

    /**
     * Recomputed in init from the stored setup data, so a value set through setFirsttimeuser is
     * overwritten whenever init runs again.
     */
    private boolean firsttimeuser = true;
    private TextView toolbar;
    /**
     * One back stack per tab. Index 0 is the tab's root page and the last element is the page on
     * display. The capacity of 5 is only an initial size, not a limit.
     */
    private ArrayList<AppFragment> dashboardFragments, logFragments, myPlanFragments, quitToolFragments;
    private Tab dashboard, log, myplan, quittool, currentTab;

    /**
     * Called when the activity starts, initializes the activity
     * @param savedInstanceState previously saved state of the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onStop() {
        (new Network(this)).appStatusAPI(3);
        super.onStop();
    }

    /**
     * Sets parameters of the activity and initializes
     * Tab Views, stacks of fragments for each tab and  the Toolbar
     */
    private void init() {
        // init also runs again after a reset from the menu. It then rebuilds the layout, throws
        // away all four stacks and starts each tab at a fresh root page.
        setContentView(R.layout.activity_dashboard);
        Toolbar tb = (Toolbar)findViewById(R.id.toolbar_dashboard);
        setSupportActionBar(tb);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        dashboardFragments = new ArrayList<AppFragment>(5);
        logFragments = new ArrayList<AppFragment>(5);
        myPlanFragments = new ArrayList<AppFragment>(5);
        quitToolFragments = new ArrayList<AppFragment>(5);

        dashboardFragments.add(new DashboardFragment());
        logFragments.add(new LogFragment());
        myPlanFragments.add(new MyPlanFragment());
        quitToolFragments.add(new QuitToolFragment());

        toolbar = (TextView)findViewById(R.id.textView_toolbar);
        dashboard = new Tab((ImageView)findViewById(R.id.imageView_dashboard),
                (TextView)findViewById(R.id.textView_dashboard));
        log = new Tab((ImageView)findViewById(R.id.imageView_log),
                (TextView)findViewById(R.id.textView_log));
        myplan = new Tab((ImageView)findViewById(R.id.imageView_myplan),
                (TextView)findViewById(R.id.textView_myplan));
        quittool = new Tab((ImageView)findViewById(R.id.imageView_quittool),
                (TextView)findViewById(R.id.textView_quittool));

        // A user counts as first time if any of the four setup sections is incomplete or no quit
        // date has been picked. Such a user opens on My Plan instead of the dashboard.
        boolean isInputtedGoal = Globals.getMotivation().isComplete();
        boolean isInputtedHistory = Globals.getHistory().isComplete();
        boolean isInputtedHealth = Globals.getHealth().isComplete();
        boolean isInputtedMethod= Globals.getMethod().isComplete();
        Date quitDate = Globals.getQuitDate();
        boolean isInputtedPickDate = (quitDate != null);
        firsttimeuser = !(isInputtedGoal && isInputtedHistory && isInputtedHealth && isInputtedMethod && isInputtedPickDate);

        // After a re-init, currentTab still points to a Tab from the previous layout. It never
        // equals one of the new Tab objects, so this first changeView takes the normal switch path
        // rather than the reset path.
        if (firsttimeuser) {
            changeView(myplan);
        } else {
            changeView(dashboard);
        }

        dashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeView(dashboard);
            }
        });

        log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeView(log);
            }
        });

        myplan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeView(myplan);
            }
        });

        quittool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeView(quittool);
            }
        });
    }

    /**
     * Sets if the user first launched the application
     * @param flag flag that indicates if the user is a first time user
     */
    public void setFirsttimeuser(boolean flag) {
        firsttimeuser = flag;
    }

    /**
     * Changes to the selected Tab.
     * Selecting the already opened Tab resets its stack to a fresh first page.
     * @param aftertab Tab selected
     */
    private void changeView(Tab aftertab) {
        // aftertab must be one of the four tab fields. Otherwise no stack matches and page stays
        // null.
        AppFragment page = null;

        // Selecting the tab that is already open drops its whole stack and starts again from a new
        // root page. Selecting it again does not return to the page that was showing.
        if (currentTab == aftertab) {
            if (currentTab == dashboard) {
                dashboardFragments.clear();
                dashboardFragments.add(new DashboardFragment());
                page = dashboardFragments.get(0);
            } else if (currentTab == log) {
                logFragments.clear();
                logFragments.add(new LogFragment());
                page = logFragments.get(0);
            } else if (currentTab == myplan) {
                myPlanFragments.clear();
                myPlanFragments.add(new MyPlanFragment());
                page = myPlanFragments.get(0);
            } else if (currentTab == quittool) {
                quitToolFragments.clear();
                quitToolFragments.add(new QuitToolFragment());
                page = quitToolFragments.get(0);
            }

            getFragmentManager().beginTransaction()
                    .replace(R.id.display, page)
                    .commit();
            // commit only schedules the replace. Running it now means the display already shows
            // page before the title and back arrow are set from it.
            getFragmentManager().executePendingTransactions();

            toolbar.setText(getResources().getString(page.getTitleId()));
            getSupportActionBar().setDisplayHomeAsUpEnabled(page.hasBackButton());
            return;
        }

        currentTab = aftertab;
        // All four tabs are cleared first, so exactly one tab is highlighted afterwards.
        dashboard.setTab(false);
        log.setTab(false);
        myplan.setTab(false);
        quittool.setTab(false);

        currentTab.setTab(true);
        // Switching to another tab keeps its stack and shows whatever page was on top when the
        // user left it.
        if (currentTab == dashboard) {
            page = dashboardFragments.get(dashboardFragments.size() - 1);
        }
        else if (currentTab == log) {
            page = logFragments.get(logFragments.size() - 1);
        }
        else if (currentTab == myplan) {
            page = myPlanFragments.get(myPlanFragments.size() - 1);
        }
        else if (currentTab == quittool) {
            page = quitToolFragments.get(quitToolFragments.size() - 1);
        }

        if (page != null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.display, page)
                    .commit();
            getFragmentManager().executePendingTransactions();

            toolbar.setText(getResources().getString(page.getTitleId()));
            getSupportActionBar().setDisplayHomeAsUpEnabled(page.hasBackButton());
        }
    }

    /**
     * Push a new instance of AppFragment into the stack of the Tab that is currently opened.
     * It will replace the content of the current View of the activity.
     *
     * @param page the fragment to show
     */
    void pushFragment(@NonNull AppFragment page) {
        // The page goes onto the stack of the tab that is open now. Later pops in that tab return
        // to the page below it.
        if (currentTab == dashboard) {
            dashboardFragments.add(page);
        } else if (currentTab == log) {
            logFragments.add(page);
        } else if (currentTab == myplan) {
            myPlanFragments.add(page);
        } else if (currentTab == quittool) {
            quitToolFragments.add(page);
        }

        getFragmentManager().beginTransaction().replace(R.id.display, page).commit();
        getFragmentManager().executePendingTransactions();

        getSupportActionBar().setDisplayHomeAsUpEnabled(page.hasBackButton());
        toolbar.setText(getResources().getString(page.getTitleId()));
    }

    /**
     * Goes back once in the current Tab stack, then opens the given Tab.
     *
     * @param tabTitleId corresponding string id of the Tab that will be opened
     */
    public void popAndChangeTab(int tabTitleId) {
        // The pop happens in the tab that is open before the switch. Coming back to that tab later
        // shows the page below the one that was popped. A tabTitleId matching none of the four
        // cases only pops.
        popFragment();

        switch (tabTitleId) {
            case R.string.dashboard:
                changeView(dashboard);
                break;
            case R.string.log:
                changeView(log);
                break;
            case R.string.myplan:
                changeView(myplan);
                break;
            case R.string.quittool:
                changeView(quittool);
                break;
        }
    }

    /**
     * Goes back a specific number of times in the current opened Tab.
     *
     * @param numPop the number of times the user wants to go back on the current Tab stack
     */
    void popFragment(int numPop) {
        // Zero and negative counts do nothing. Each single pop stops at the root. For example,
        // with 3 pages on the stack and numPop 5, two pops take effect and the root stays.
        if(numPop < 0) {
            return;
        }

        for(int i=0; i < numPop; i++) {
            popFragment();
        }
    }

    /**
     * Clicks the back button once to pop the current View out of the current Tab stack.
     */
    void popFragment() {
        if (currentTab == dashboard) {
            popFragment(dashboardFragments);
        }
        else if (currentTab == log) {
            popFragment(logFragments);
        }
        else if (currentTab == myplan) {
            popFragment(myPlanFragments);
        }
        else if (currentTab == quittool) {
            popFragment(quitToolFragments);
        }
    }

    /**
     * Goes back to the previous View of the given stack; the first page is never removed.
     *
     * @param fragments the stack of fragments or the Tab where the function is used to pop from
     */
    private void popFragment(ArrayList<AppFragment> fragments) {
        // The new page is shown before the top is removed. With 3 pages, element 1 is displayed
        // and element 2 is dropped. With only the root (size 1), index is 0 and nothing changes.
        int index = fragments.size() - 1;

        if(index > 0) {
            AppFragment page = fragments.get(index - 1);

            getFragmentManager().beginTransaction()
                    .replace(R.id.display, page)
                    .commit();
            getFragmentManager().executePendingTransactions();

            toolbar.setText(getResources().getString(page.getTitleId()));

            fragments.remove(index);
            getSupportActionBar().setDisplayHomeAsUpEnabled(page.hasBackButton());
        }
    }

    /**
     * Called when the back button on the phone is pressed.
     * Allows the user to go to the previous fragment or page rather than exiting the app.
     */
    @Override
    public void onBackPressed() {
        // super is never called, so the back key never closes this activity. On a tab's root page
        // it does nothing.
        popFragment();
    }

    /**
     * Creates the toolbar options menu
     * @param menu menu item on the toolbar
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dashboard_menu, menu);
        return true;
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * It handles two cases: the menu and the back button
     *
     * @param item the selected menu item
     * @return true if the selection was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu:
                Intent intent = new Intent(this, MenuActivity.class);
                // Request code 0 is the value onActivityResult checks for.
                startActivityForResult(intent, 0);
                return true;
            case android.R.id.home:
                // The toolbar's up arrow pops one page in the open tab, the same as the back key.
                popFragment();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called when the menu activity returns; re-initializes the activity if a reset was requested
     * @param requestCode request code passed to startActivityForResult
     * @param resultCode result code returned by the menu activity
     * @param data returned data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked. Only a returned "reset" extra set to true triggers a re-init.
        if(requestCode == 0 && data != null) {
            if(data.getBooleanExtra("reset", false)) {
                init();
            }
        }
    }
}
