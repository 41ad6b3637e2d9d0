/*
 * Gives typed access to the views of the fragment_on_demand_search_result layout: inflate builds
 * the view tree, bind finds each required child by id, and only then does the private constructor
 * store them. bind stops at the first id it cannot find and throws, so a finished instance always
 * has every field set. The root must be a ConstraintLayout, and listingFragmentRoot is that same
 * root object rather than a separate child. After construction the binding only holds references;
 * callers read the public fields and getRoot.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import de.evlator.tele.ui.DrawerView;
import de.evlator.widget.TextView;
import de.jalvevia.R;

/**
 * Layout {@link de.jalvevia.R.layout#fragment_on_demand_search_result fragment_on_demand_search_result}.
 */
@SuppressWarnings("ALL")
public final class FragmentOnDemandSearchResultBinding implements ViewBinding
{

	/**
	 * Root of the inflated tree, returned by getRoot. bind casts it to ConstraintLayout, so a
	 * layout with any other root type fails with ClassCastException.
	 */
	@NonNull
	private final ConstraintLayout rootView;
	@NonNull
	public final DrawerView drawerChannelsDrawer;
	@NonNull
	public final FragmentContainerView drawerChannelsFragment;
	@NonNull
	public final DrawerView drawerGenresDrawer;
	@NonNull
	public final FragmentContainerView drawerGenresFragment;
	@NonNull
	public final AppBarLayout listingAppBarLayout;
	@NonNull
	public final LinearLayoutCompat listingCollapsingItemsContainer;
	@NonNull
	public final CollapsingToolbarLayout listingCollapsingToolBar;
	/**
	 * Same object as rootView, because bind casts the root instead of searching for a child with
	 * this id.
	 */
	@NonNull
	public final ConstraintLayout listingFragmentRoot;
	@NonNull
	public final TextView listingFrameNoResult;
	@NonNull
	public final CircularProgressIndicator listingProgressView;
	@NonNull
	public final RecyclerView listingRecyclerView;

	/**
	 * Private, so instances come only from bind, which has already checked that each view argument
	 * is non-null.
	 */
	private FragmentOnDemandSearchResultBinding(@NonNull ConstraintLayout rootView, @NonNull DrawerView drawerChannelsDrawer, @NonNull FragmentContainerView drawerChannelsFragment, @NonNull DrawerView drawerGenresDrawer, @NonNull FragmentContainerView drawerGenresFragment, @NonNull AppBarLayout listingAppBarLayout, @NonNull LinearLayoutCompat listingCollapsingItemsContainer, @NonNull CollapsingToolbarLayout listingCollapsingToolBar, @NonNull ConstraintLayout listingFragmentRoot, @NonNull TextView listingFrameNoResult, @NonNull CircularProgressIndicator listingProgressView, @NonNull RecyclerView listingRecyclerView)
	{
		this.rootView = rootView;
		this.drawerChannelsDrawer = drawerChannelsDrawer;
		this.drawerChannelsFragment = drawerChannelsFragment;
		this.drawerGenresDrawer = drawerGenresDrawer;
		this.drawerGenresFragment = drawerGenresFragment;
		this.listingAppBarLayout = listingAppBarLayout;
		this.listingCollapsingItemsContainer = listingCollapsingItemsContainer;
		this.listingCollapsingToolBar = listingCollapsingToolBar;
		this.listingFragmentRoot = listingFragmentRoot;
		this.listingFrameNoResult = listingFrameNoResult;
		this.listingProgressView = listingProgressView;
		this.listingRecyclerView = listingRecyclerView;
	}

	@Override
	@NonNull
	public ConstraintLayout getRoot()
	{
		return rootView;
	}

	@NonNull
	public static FragmentOnDemandSearchResultBinding inflate(@NonNull LayoutInflater inflater)
	{
		// With a null parent, the root gets no layout params from a container and is not attached,
		// so the caller must add getRoot() to a parent itself.
		return inflate(inflater, null, false);
	}

	@NonNull
	public static FragmentOnDemandSearchResultBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent)
	{
		// Passing parent while attachToParent is false lets the inflater build layout params that
		// suit the parent's type, but leaves any attaching to the explicit addView below.
		View root = inflater.inflate(R.layout.fragment_on_demand_search_result, parent, false);
		if (attachToParent)
		{
			// parent must be non-null whenever attachToParent is true, or this call throws
			// NullPointerException.
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static FragmentOnDemandSearchResultBinding bind(@NonNull View rootView)
	{
		int id;
		// Each step stores the id before its lookup, so breaking out of this labelled block leaves
		// id naming the first view found missing, in this fixed order. For example, if
		// drawer_channels_fragment is absent, the first lookup succeeds, id is reassigned, the
		// second lookup returns null, and the error reports drawer_channels_fragment.
		missingId:
		{
			id = R.id.drawer_channels_drawer;
			// If a view has this id but a different class, the assignment throws
			// ClassCastException rather than breaking out with a missing-id error.
			DrawerView drawerChannelsDrawer = ViewBindings.findChildViewById(rootView, id);
			if (drawerChannelsDrawer == null)
			{
				break missingId;
			}

			id = R.id.drawer_channels_fragment;
			FragmentContainerView drawerChannelsFragment = ViewBindings.findChildViewById(rootView, id);
			if (drawerChannelsFragment == null)
			{
				break missingId;
			}

			id = R.id.drawer_genres_drawer;
			DrawerView drawerGenresDrawer = ViewBindings.findChildViewById(rootView, id);
			if (drawerGenresDrawer == null)
			{
				break missingId;
			}

			id = R.id.drawer_genres_fragment;
			FragmentContainerView drawerGenresFragment = ViewBindings.findChildViewById(rootView, id);
			if (drawerGenresFragment == null)
			{
				break missingId;
			}

			id = R.id.listing_app_bar_layout;
			AppBarLayout listingAppBarLayout = ViewBindings.findChildViewById(rootView, id);
			if (listingAppBarLayout == null)
			{
				break missingId;
			}

			id = R.id.listing_collapsing_items_container;
			LinearLayoutCompat listingCollapsingItemsContainer = ViewBindings.findChildViewById(rootView, id);
			if (listingCollapsingItemsContainer == null)
			{
				break missingId;
			}

			id = R.id.listing_collapsing_tool_bar;
			CollapsingToolbarLayout listingCollapsingToolBar = ViewBindings.findChildViewById(rootView, id);
			if (listingCollapsingToolBar == null)
			{
				break missingId;
			}

			// The root is cast here, not looked up, and only after seven lookups have succeeded; a
			// non-ConstraintLayout root throws at this point.
			ConstraintLayout listingFragmentRoot = (ConstraintLayout) rootView;

			id = R.id.listing_frame_no_result;
			TextView listingFrameNoResult = ViewBindings.findChildViewById(rootView, id);
			if (listingFrameNoResult == null)
			{
				break missingId;
			}

			id = R.id.listing_progressView;
			CircularProgressIndicator listingProgressView = ViewBindings.findChildViewById(rootView, id);
			if (listingProgressView == null)
			{
				break missingId;
			}

			id = R.id.listing_recyclerView;
			RecyclerView listingRecyclerView = ViewBindings.findChildViewById(rootView, id);
			if (listingRecyclerView == null)
			{
				break missingId;
			}

			// Reached only when every lookup returned non-null, so each @NonNull field holds a
			// real view.
			return new FragmentOnDemandSearchResultBinding((ConstraintLayout) rootView, drawerChannelsDrawer, drawerChannelsFragment, drawerGenresDrawer, drawerGenresFragment, listingAppBarLayout, listingCollapsingItemsContainer, listingCollapsingToolBar, listingFragmentRoot, listingFrameNoResult, listingProgressView, listingRecyclerView);
		}
		// Converts the numeric id to its resource name, in package:type/entry form, so the message
		// tells which view the layout lacks.
		String missingId = rootView.getResources().getResourceName(id);
		// A layout without a required id surfaces as NullPointerException from bind and from both
		// inflate overloads.
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
