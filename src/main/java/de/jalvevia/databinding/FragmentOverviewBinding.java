/*
 * Gives typed access to the views of the fragment_overview layout. inflate builds the tree and
 * hands it to bind, which looks up each required child by id and either constructs the binding or
 * throws, naming the first absent id. The root has to be a ConstraintLayout; overviewFragmentRoot
 * and rootView end up as the same object. Besides the two drawers and their fragment containers,
 * the fields cover a zoom button, a BroadcastMatrixView, a progress indicator, a no-result text
 * and a top item container.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import de.evlator.tele.ui.BroadcastMatrixView;
import de.evlator.tele.ui.DrawerView;
import de.evlator.widget.TextView;
import de.jalvevia.R;

/**
 * Layout {@link de.jalvevia.R.layout#fragment_overview fragment_overview}.
 */
@SuppressWarnings("ALL")
public final class FragmentOverviewBinding implements ViewBinding
{

	/**
	 * Holds the inflated root for getRoot. bind casts it to ConstraintLayout, so another root type
	 * fails there with ClassCastException.
	 */
	@NonNull
	private final ConstraintLayout rootView;
	@NonNull
	public final DrawerView drawerChannelsDrawer;
	@NonNull
	public final FragmentContainerView drawerChannelsFragment;
	@NonNull
	public final FragmentContainerView drawerGenresFragment;
	@NonNull
	public final DrawerView drawerMultiGenresDrawer;
	@NonNull
	public final FloatingActionButton overviewBtnZoom;
	/**
	 * Same instance as rootView, because bind takes it from the root cast rather than from a child
	 * lookup.
	 */
	@NonNull
	public final ConstraintLayout overviewFragmentRoot;
	@NonNull
	public final TextView overviewFrameNoResult;
	@NonNull
	public final BroadcastMatrixView overviewMatrixView;
	@NonNull
	public final CircularProgressIndicator overviewProgressView;
	@NonNull
	public final LinearLayoutCompat overviewTopItemContainer;

	/**
	 * Reachable only through bind, after every view has been checked for null.
	 */
	private FragmentOverviewBinding(@NonNull ConstraintLayout rootView, @NonNull DrawerView drawerChannelsDrawer, @NonNull FragmentContainerView drawerChannelsFragment, @NonNull FragmentContainerView drawerGenresFragment, @NonNull DrawerView drawerMultiGenresDrawer, @NonNull FloatingActionButton overviewBtnZoom, @NonNull ConstraintLayout overviewFragmentRoot, @NonNull TextView overviewFrameNoResult, @NonNull BroadcastMatrixView overviewMatrixView, @NonNull CircularProgressIndicator overviewProgressView, @NonNull LinearLayoutCompat overviewTopItemContainer)
	{
		this.rootView = rootView;
		this.drawerChannelsDrawer = drawerChannelsDrawer;
		this.drawerChannelsFragment = drawerChannelsFragment;
		this.drawerGenresFragment = drawerGenresFragment;
		this.drawerMultiGenresDrawer = drawerMultiGenresDrawer;
		this.overviewBtnZoom = overviewBtnZoom;
		this.overviewFragmentRoot = overviewFragmentRoot;
		this.overviewFrameNoResult = overviewFrameNoResult;
		this.overviewMatrixView = overviewMatrixView;
		this.overviewProgressView = overviewProgressView;
		this.overviewTopItemContainer = overviewTopItemContainer;
	}

	@Override
	@NonNull
	public ConstraintLayout getRoot()
	{
		return rootView;
	}

	@NonNull
	public static FragmentOverviewBinding inflate(@NonNull LayoutInflater inflater)
	{
		// The null parent means no container supplies layout params and nothing is attached; the
		// caller adds getRoot() where it is needed.
		return inflate(inflater, null, false);
	}

	@NonNull
	public static FragmentOverviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent)
	{
		// Attaching is always false here, so the parent only shapes layout params; attaching, if
		// requested, is done by addView below.
		View root = inflater.inflate(R.layout.fragment_overview, parent, false);
		if (attachToParent)
		{
			// A true attachToParent with a null parent throws NullPointerException at this call.
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static FragmentOverviewBinding bind(@NonNull View rootView)
	{
		int id;
		// id is written before each lookup, so a break leaves it holding the id that returned
		// null. Checks run in the written order, and only the first missing view is reported. For
		// instance, if both overview_btn_zoom and overview_matrix_view are absent, the error names
		// overview_btn_zoom.
		missingId:
		{
			id = R.id.drawer_channels_drawer;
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

			id = R.id.drawer_genres_fragment;
			FragmentContainerView drawerGenresFragment = ViewBindings.findChildViewById(rootView, id);
			if (drawerGenresFragment == null)
			{
				break missingId;
			}

			id = R.id.drawer_multi_genres_drawer;
			DrawerView drawerMultiGenresDrawer = ViewBindings.findChildViewById(rootView, id);
			if (drawerMultiGenresDrawer == null)
			{
				break missingId;
			}

			id = R.id.overview_btn_zoom;
			FloatingActionButton overviewBtnZoom = ViewBindings.findChildViewById(rootView, id);
			if (overviewBtnZoom == null)
			{
				break missingId;
			}

			// The cast comes after five lookups have passed, so a non-ConstraintLayout root is
			// detected only here, as ClassCastException.
			ConstraintLayout overviewFragmentRoot = (ConstraintLayout) rootView;

			id = R.id.overview_frame_no_result;
			TextView overviewFrameNoResult = ViewBindings.findChildViewById(rootView, id);
			if (overviewFrameNoResult == null)
			{
				break missingId;
			}

			id = R.id.overview_matrix_view;
			BroadcastMatrixView overviewMatrixView = ViewBindings.findChildViewById(rootView, id);
			if (overviewMatrixView == null)
			{
				break missingId;
			}

			id = R.id.overview_progressView;
			CircularProgressIndicator overviewProgressView = ViewBindings.findChildViewById(rootView, id);
			if (overviewProgressView == null)
			{
				break missingId;
			}

			id = R.id.overview_top_item_container;
			LinearLayoutCompat overviewTopItemContainer = ViewBindings.findChildViewById(rootView, id);
			if (overviewTopItemContainer == null)
			{
				break missingId;
			}

			// All nine child lookups succeeded, so every @NonNull field is filled.
			return new FragmentOverviewBinding((ConstraintLayout) rootView, drawerChannelsDrawer, drawerChannelsFragment, drawerGenresFragment, drawerMultiGenresDrawer, overviewBtnZoom, overviewFragmentRoot, overviewFrameNoResult, overviewMatrixView, overviewProgressView, overviewTopItemContainer);
		}
		// The numeric id is turned into a resource name such as package:id/entry, which makes the
		// failure message readable.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
