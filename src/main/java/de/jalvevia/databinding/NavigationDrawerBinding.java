/*
 * Binds the navigation_drawer layout, whose root must be a ScrollView, and exposes eleven views
 * from it: an item container, a search field and its icon, and eight ConstraintLayouts with
 * screenType IDs. Unlike a binding that merges into a parent, this layout is inflated as a
 * standalone tree that the caller may or may not attach. Both inflate overloads end in bind. bind
 * looks up each view by ID in a fixed order, casts the root and stores everything in final fields.
 * The first missing view aborts with an exception naming its ID.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.widget.EditText;
import de.jalvevia.R;

public final class NavigationDrawerBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final LinearLayout navigationDrawerItemContainer;

    @NonNull
    public final EditText navigationDrawerSearch;

    @NonNull
    public final ImageView navigationDrawerSearchIcon;

    @NonNull
    public final ConstraintLayout screenTypeInfo;

    @NonNull
    public final ConstraintLayout screenTypeLogin;

    @NonNull
    public final ConstraintLayout screenTypeOnDemand;

    @NonNull
    public final ConstraintLayout screenTypeProgram;

    @NonNull
    public final ConstraintLayout screenTypeQuizzes;

    @NonNull
    public final ConstraintLayout screenTypeSettings;

    @NonNull
    public final ConstraintLayout screenTypeSubscription;

    /**
     * Bound from the ID screenTypeTV_Planer. The field name does not follow that ID's spelling
     * exactly.
     */
    @NonNull
    public final ConstraintLayout screenTypeTVPlaner;

    private NavigationDrawerBinding(@NonNull ScrollView rootView,
            @NonNull LinearLayout navigationDrawerItemContainer,
            @NonNull EditText navigationDrawerSearch, @NonNull ImageView navigationDrawerSearchIcon,
            @NonNull ConstraintLayout screenTypeInfo, @NonNull ConstraintLayout screenTypeLogin,
            @NonNull ConstraintLayout screenTypeOnDemand,
            @NonNull ConstraintLayout screenTypeProgram,
            @NonNull ConstraintLayout screenTypeQuizzes,
            @NonNull ConstraintLayout screenTypeSettings,
            @NonNull ConstraintLayout screenTypeSubscription,
            @NonNull ConstraintLayout screenTypeTVPlaner) {
        this.rootView = rootView;
        this.navigationDrawerItemContainer = navigationDrawerItemContainer;
        this.navigationDrawerSearch = navigationDrawerSearch;
        this.navigationDrawerSearchIcon = navigationDrawerSearchIcon;
        this.screenTypeInfo = screenTypeInfo;
        this.screenTypeLogin = screenTypeLogin;
        this.screenTypeOnDemand = screenTypeOnDemand;
        this.screenTypeProgram = screenTypeProgram;
        this.screenTypeQuizzes = screenTypeQuizzes;
        this.screenTypeSettings = screenTypeSettings;
        this.screenTypeSubscription = screenTypeSubscription;
        this.screenTypeTVPlaner = screenTypeTVPlaner;
    }

    /**
     * Narrows the interface's return type to ScrollView, so callers need no cast.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static NavigationDrawerBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root gets no layout parameters from a container and
        // stays unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static NavigationDrawerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater build layout parameters from
        // parent without adding the view. Attaching is done separately below so that root is the
        // inflated view rather than parent.
        View root = inflater.inflate(R.layout.navigation_drawer, parent, false);
        // A true attachToParent with a null parent makes parent.addView throw, so callers that
        // attach must supply a parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static NavigationDrawerBinding bind(@NonNull View rootView) {
        // Tracks the ID being looked up, so the code after the labeled block can report whichever
        // view was missing.
        int id;
        missingId: {
            id = R.id.navigation_drawer_item_container;
            LinearLayout navigationDrawerItemContainer = ViewBindings.findChildViewById(rootView, id);
            if (navigationDrawerItemContainer == null) {
                break missingId;
            }

            id = R.id.navigation_drawer_search;
            EditText navigationDrawerSearch = ViewBindings.findChildViewById(rootView, id);
            if (navigationDrawerSearch == null) {
                break missingId;
            }

            id = R.id.navigation_drawer_search_icon;
            ImageView navigationDrawerSearchIcon = ViewBindings.findChildViewById(rootView, id);
            if (navigationDrawerSearchIcon == null) {
                break missingId;
            }

            id = R.id.screenTypeInfo;
            ConstraintLayout screenTypeInfo = ViewBindings.findChildViewById(rootView, id);
            if (screenTypeInfo == null) {
                break missingId;
            }

            id = R.id.screenTypeLogin;
            ConstraintLayout screenTypeLogin = ViewBindings.findChildViewById(rootView, id);
            if (screenTypeLogin == null) {
                break missingId;
            }

            id = R.id.screenTypeOnDemand;
            ConstraintLayout screenTypeOnDemand = ViewBindings.findChildViewById(rootView, id);
            if (screenTypeOnDemand == null) {
                break missingId;
            }

            id = R.id.screenTypeProgram;
            ConstraintLayout screenTypeProgram = ViewBindings.findChildViewById(rootView, id);
            if (screenTypeProgram == null) {
                break missingId;
            }

            id = R.id.screenTypeQuizzes;
            ConstraintLayout screenTypeQuizzes = ViewBindings.findChildViewById(rootView, id);
            if (screenTypeQuizzes == null) {
                break missingId;
            }

            id = R.id.screenTypeSettings;
            ConstraintLayout screenTypeSettings = ViewBindings.findChildViewById(rootView, id);
            if (screenTypeSettings == null) {
                break missingId;
            }

            id = R.id.screenTypeSubscription;
            ConstraintLayout screenTypeSubscription = ViewBindings.findChildViewById(rootView, id);
            if (screenTypeSubscription == null) {
                break missingId;
            }

            id = R.id.screenTypeTV_Planer;
            ConstraintLayout screenTypeTVPlaner = ViewBindings.findChildViewById(rootView, id);
            if (screenTypeTVPlaner == null) {
                break missingId;
            }

            // The cast requires the root to be a ScrollView. Any other view type passed to bind
            // throws ClassCastException here, after all eleven lookups have already succeeded.
            return new NavigationDrawerBinding((ScrollView) rootView, navigationDrawerItemContainer,
                    navigationDrawerSearch, navigationDrawerSearchIcon, screenTypeInfo,
                    screenTypeLogin, screenTypeOnDemand, screenTypeProgram, screenTypeQuizzes,
                    screenTypeSettings, screenTypeSubscription, screenTypeTVPlaner);
        }
        // Example: if navigation_drawer_search is absent, the search stops at the second step and
        // id holds that ID. The message then carries its full resource name, and the remaining
        // nine views are never searched.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
