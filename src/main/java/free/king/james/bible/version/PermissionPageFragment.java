/*
 * One page of a permission walkthrough: the slide index from its arguments picks a title,
 * description and icon. The page's button or icon runs that slide's step, which asks for location
 * or phone state through EasyPermissions, opens an autostart settings screen, or requests the
 * overlay permission. EasyPermissions results come back through onRequestPermissionsResult into
 * onPermissionsGranted or onPermissionsDenied, which log to analytics. Pages also hand a pending
 * step to each other through the application object: a later page, once visible, runs the step the
 * application held when the page was created and then registers its own.
 */
package free.king.james.bible.version;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationResult;

import java.lang.ref.WeakReference;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionPageFragment extends Fragment implements EasyPermissions.PermissionCallbacks, LocationHelper.Callback {

    /**
     * These four arrays must keep the same length (6) and order. selectStep, setUserVisibleHint and the button
     * setup switch on titleIds entries by slider position.
     */
    private static final int[] titleIds = {
            R.string.permissions_subtitle,
            R.string.location_title,
            R.string.phone_state_title,
            R.string.overlay_title,
            R.string.autostart_title,
            R.string.finish_title
    };
    private static final int[] descIds = {
            R.string.permissions_desc,
            R.string.location_desc,
            R.string.phone_state_desc,
            R.string.overlay_desc,
            R.string.autostart_desc,
            R.string.finish_desc
    };

    private static final int[] iconIds = {
            R.drawable.ic_list,
            R.drawable.ic_location,
            R.drawable.ic_phone_state,
            R.drawable.ic_overlay,
            R.drawable.ic_start,
            R.drawable.ic_checked
    };

    private static final int[] backgroundIds = {
            R.drawable.gradient_bg,
            R.drawable.gradient_bg,
            R.drawable.gradient_bg,
            R.drawable.gradient_bg,
            R.drawable.gradient_bg,
            R.drawable.gradient_bg,
    };

    /**
     * Index into the four resource arrays. It stays 0, the intro slide, when no arguments are set.
     */
    private int sliderPosition;
    private final AnalyticsTracker analytics = AnalyticsTracker.INSTANCE;
    private final AppHelper helper = AppHelper.INSTANCE;
    /**
     * Set only once location permission is held and updates have started; onStop stops the updates
     * only when this is non-null.
     */
    private LocationHelper locationHelper;

    private Context context;
    private SharedPreferences prefs;
    /**
     * A slide-title string resource id, or 0 for none. It is copied from the application in
     * onCreate and run in setUserVisibleHint.
     */
    private int pendingAction = 0;
    private Runnable pendingRunnable;
    private final WeakHandler handler = new WeakHandler(this);

    /**
     * Asks only when READ_PHONE_STATE is missing, under request code PREF_STATE; when the
     * permission is already granted, nothing is logged or shown.
     */
    private void requestPhoneStatePermission() {
        if (!EasyPermissions.hasPermissions(context, "android.permission.READ_PHONE_STATE"))
            EasyPermissions.requestPermissions(helper.createPermissionRequest(context, this, SettingsFragment.PREF_STATE, "android.permission.READ_PHONE_STATE"));
    }

    /**
     * onCreate reads back "slider-position". It must be 0..5, or the array lookups throw.
     */
    public static PermissionPageFragment newInstance(int position, int total) {
        PermissionPageFragment f = new PermissionPageFragment();
        Bundle args = new Bundle();
        args.putInt("slider-position", position);
        args.putInt("slider-quantity", total);
        f.setArguments(args);
        return f;
    }

    /**
     * Takes one of two paths. With coarse location already held, it starts updates that arrive in
     * onLocationResult. Otherwise it requests the permission under PREF_LOCATION, and a grant
     * comes back here through onPermissionsGranted, which then takes the first path.
     */
    private void requestLocationPermission() {
        if (EasyPermissions.hasPermissions(context, "android.permission.ACCESS_COARSE_LOCATION")) {
            locationHelper = LocationHelper.getInstance();
            locationHelper.requestUpdates(context, this);
        } else
            EasyPermissions.requestPermissions(helper.createPermissionRequest(context, this, SettingsFragment.PREF_LOCATION, "android.permission.ACCESS_COARSE_LOCATION"));
    }

    /**
     * Runs a step chosen by title resource id rather than slide index. An id that matches no case,
     * such as 0 or finish_title, does nothing. Unlike selectStep, its overlay case logs nothing.
     */
    private void runPermissionAction(int titleId) {
        switch (titleId) {
            case R.string.location_title:
                requestLocationPermission();
                break;
            case R.string.phone_state_title:
                requestPhoneStatePermission();
                break;
            case R.string.autostart_title:
                // Starts the first autostart intent that resolves to an activity and records that
                // in both preference stores; if none resolve, nothing happens.
                for (Intent i : helper.autostartIntents) {
                    if (context.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(i);
                        if (prefs != null)
                            prefs.edit().putInt("chinesePermission", 1).apply();
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_autostart", true).apply();
                        break;
                    }
                }
                break;
            case R.string.overlay_title:
                helper.requestOverlayPermission(context, this);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(pendingRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (locationHelper != null)
            locationHelper.stopUpdates();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Every entry of backgroundIds is the same drawable, so all slides get the same
        // background.
        v.setBackground(requireActivity().getDrawable(backgroundIds[sliderPosition]));

        TextView subTitleView = v.findViewById(R.id.subTitle);
        TextView descriptionView = v.findViewById(R.id.description);
        ImageView iconView = v.findViewById(R.id.logoIcon);

        subTitleView.setText(titleIds[sliderPosition]);
        descriptionView.setText(descIds[sliderPosition]);
        iconView.setImageResource(iconIds[sliderPosition]);

        TextView allowButton = v.findViewById(R.id.allowButton);

        // The intro slide has no step, so its button is hidden; the finish slide's button is
        // relabelled to offer opting out of permissions.
        if (allowButton != null && titleIds[sliderPosition] == R.string.permissions_subtitle) {
            allowButton.setVisibility(View.GONE);
        } else if (allowButton != null && titleIds[sliderPosition] == R.string.finish_title) {
            allowButton.setText(getString(R.string.never_permission));
        }

        if (allowButton != null)
            allowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label decides the action: the never-permission label set for the finish
                    // slide opens a confirmation, and any other label runs this slide's step.
                    if (allowButton.getText().toString().contentEquals(context.getText(R.string.never_permission))) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.popupRationaleStyle);
                        builder.setTitle(context.getString(R.string.are_you_sure));
                        builder.setMessage(context.getString(R.string.never_permission_body));
                        builder.setCancelable(false);
                        builder.setPositiveButton(context.getString(R.string.exit_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // prefs is null when onCreate had no context. In that case only the
                                // analytics event is sent.
                                if (prefs != null)
                                    prefs.edit().putBoolean("neverPermissions", true).apply();
                                analytics.logEvent(context, "Intro", "Click", "Never permissions");
                            }
                        });
                        // A null listener just closes the dialog and stores nothing.
                        builder.setNegativeButton(context.getString(R.string.exit_no), null);
                        builder.show();
                    } else {
                        selectStep(sliderPosition);
                    }
                }
            });

        // Tapping the icon also runs the step, even on the intro and finish slides, where
        // selectStep matches no case.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStep(sliderPosition);
            }
        });
    }

    /**
     * Maps the slide index to its title and runs that step, so position must be 0..5. The overlay
     * case logs Granted when requestOverlayPermission returns true.
     */
    public void selectStep(int position) {
        handler.removeCallbacks(pendingRunnable);
        switch (titleIds[position]) {
            case R.string.location_title:
                requestLocationPermission();
                break;
            case R.string.phone_state_title:
                requestPhoneStatePermission();
                break;
            case R.string.autostart_title:
                // Same autostart handling as in runPermissionAction.
                for (Intent i : helper.autostartIntents) {
                    if (context.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(i);
                        if (prefs != null)
                            prefs.edit().putInt("chinesePermission", 1).apply();
                        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_perm_autostart", true).apply();
                        break;
                    }
                }
                break;
            case R.string.overlay_title:
                if (helper.requestOverlayPermission(context, this))
                    analytics.logEvent(context, "Permission", "Overlay", "Granted");
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only the two EasyPermissions request codes are logged, but the toast is shown for every
        // denial.
        switch (requestCode) {
            case SettingsFragment.PREF_LOCATION:
                analytics.logEvent(context, "Permission", "Location", "Denied");
                break;
            case SettingsFragment.PREF_STATE:
                analytics.logEvent(context, "Permission", "State", "Denied");
                break;
        }

        Toast.makeText(context, String.valueOf(getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity result that reaches this fragment, whatever its request code, triggers the
        // overlay check on API 23 and above; earlier versions show nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context.getApplicationContext())) {
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.no_permission_alert)), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onLocationResult(LocationResult result) {
        // Keeps only the latest fix, in a static field of the application class; a null result
        // leaves the previous fix in place.
        if (result != null) CaptivityNebuchadnezzar.lastLocation = result.getLastLocation();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case SettingsFragment.PREF_LOCATION:
                // Calling requestLocationPermission again now finds the permission held and starts
                // location updates.
                requestLocationPermission();
                analytics.logEvent(context, "Permission", "Location", "Granted");
                break;
            case SettingsFragment.PREF_STATE:
                analytics.logEvent(context, "Permission", "State", "Granted");
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getContext can return null here, so prefs may stay null, and its users check for that
        // before writing.
        context = getContext();
        if (context != null) prefs = helper.getPreferences(context);
        // Read once at creation, so a later change to the application's pending action is not seen
        // by this fragment until it is recreated.
        pendingAction = ((CaptivityNebuchadnezzar) requireActivity().getApplication()).getPendingAction();
        if (getArguments() != null) {
            sliderPosition = getArguments().getInt("slider-position");
            getArguments().getInt("slider-quantity");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the system result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.solomon_hittites, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the pending action in both the field and CaptivityNebuchadnezzar, so a later slide
        // replays nothing.
        handler.removeCallbacks(pendingRunnable);
        pendingAction = 0;
        ((CaptivityNebuchadnezzar) requireActivity().getApplication()).setPendingAction(0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Slide 0 neither runs nor registers a step. Any later slide first runs the step held
            // in pendingAction and then stores its own title in the application as the next
            // pending step; the finish slide stores none.
            if (sliderPosition > 0) {
                runPermissionAction(pendingAction);
                switch (titleIds[sliderPosition]) {
                    case R.string.autostart_title:
                        ((CaptivityNebuchadnezzar) requireActivity().getApplication()).setPendingAction(R.string.autostart_title);
                        break;
                    case R.string.location_title:
                        ((CaptivityNebuchadnezzar) requireActivity().getApplication()).setPendingAction(R.string.location_title);
                        break;
                    case R.string.overlay_title:
                        ((CaptivityNebuchadnezzar) requireActivity().getApplication()).setPendingAction(R.string.overlay_title);
                        break;
                    case R.string.phone_state_title:
                        ((CaptivityNebuchadnezzar) requireActivity().getApplication()).setPendingAction(R.string.phone_state_title);
                        break;
                }
            }
        }
    }

    private static class WeakHandler extends Handler {
        public WeakHandler(PermissionPageFragment aFragment) {
            new WeakReference<>(aFragment);
        }
    }
}
