/*
 * Builds the activity around one navigation controller that both the bottom bar and the action bar
 * follow, after updating the shared session kept in the Application. showMenuOptions,
 * hideMenuOptions and hideBottomNav let other screens change the chrome; the menu flag lives in a
 * field so a request made before the menu exists still applies once it is inflated, and moving to
 * any screen other than password setup brings the bottom bar back.
 */
package com.lorrotro.lorrotro;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lorrotro.lorrotro.data.InitializedModel;

/**
 * Hosts the three tabs (token, scan, import) and the options menu (time sync, token list). A
 * mitoken: link is kept in the session for TokenFragment, and a password saved earlier ("3") is
 * asked for again ("1") on a new start.
 */
public class MainActivity extends AppCompatActivity {
    private BottomNavigationView navView;
    private Menu optionsMenu;
    private boolean menuOptionsVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InitializedModel app_session = (InitializedModel) getApplication();
        // savedInstanceState is null only on a fresh start, so a rotation keeps a session that
        // PasswordFragment has already unlocked with "3".
        if (savedInstanceState == null && app_session.getRequire_password().equals("3")) {
            app_session.setRequire_password("1");
        }
        // Any URI the activity is opened with is kept whole; the token name "import_url" marks
        // that a link is waiting.
        Uri link = getIntent().getData();
        if (link != null) {
            app_session.setToken_URL(link.toString());
            app_session.setTokenName("import_url");
        }
        setContentView(R.layout.activity_main);
        navView = findViewById(R.id.nav_view);
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // These three are top-level destinations, so the action bar shows no Up arrow on them.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_token, R.id.navigation_scan_token, R.id.navigation_import_token).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
        // This listener only shows the bar again; hideBottomNav is the one place that hides it.
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            if (destination.getId() != R.id.navigation_setPassword) {
                navView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The menu is kept so later show and hide calls can reach it, and the remembered flag is
        // applied now in case one came earlier.
        optionsMenu = menu;
        setMenuOptionsVisible(menuOptionsVisible);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // A menu item whose id matches a destination navigates there; any other item falls back to
        // default handling.
        return NavigationUI.onNavDestinationSelected(item, navController) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        return Navigation.findNavController(this, R.id.nav_host_fragment).navigateUp() || super.onSupportNavigateUp();
    }

    /** Hands the answer to a permission request (the Scan tab's camera) on to the tab shown. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The nav host's child manager holds the destination fragments, and its primary navigation
        // fragment is the one on screen.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        if (shown != null) {
            shown.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void showMenuOptions() {
        setMenuOptionsVisible(true);
    }

    public void hideMenuOptions() {
        setMenuOptionsVisible(false);
    }

    private void setMenuOptionsVisible(boolean visible) {
        menuOptionsVisible = visible;
        // The null check makes calls before the menu is inflated only record the flag; all items
        // are shown or hidden together.
        for (int i = 0; optionsMenu != null && i < optionsMenu.size(); i++) {
            optionsMenu.getItem(i).setVisible(visible);
        }
    }

    public void hideBottomNav() {
        navView.setVisibility(View.GONE);
    }
}
