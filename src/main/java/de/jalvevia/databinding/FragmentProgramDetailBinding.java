/*
 * Gives typed access to the three views of the fragment_program_detail layout: a header divider, a
 * ViewPager2 and the ConstraintLayout root. inflate builds the tree and bind checks the two child
 * ids in order, throwing with the first absent id's name. fragmentProgramDetailPagerRoot and
 * rootView are the same object.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import de.jalvevia.R;

/**
 * Layout {@link de.jalvevia.R.layout#fragment_program_detail fragment_program_detail}.
 */
@SuppressWarnings("ALL")
public final class FragmentProgramDetailBinding implements ViewBinding
{

	@NonNull
	private final ConstraintLayout rootView;
	/**
	 * Typed as plain View, so any view class with this id is accepted without a cast failure.
	 */
	@NonNull
	public final View fragmentProgramDetailHeaderDivider;
	/**
	 * Same object as rootView, taken from the root cast rather than looked up.
	 */
	@NonNull
	public final ConstraintLayout fragmentProgramDetailPagerRoot;
	@NonNull
	public final ViewPager2 fragmentProgramDetailPagerView;

	private FragmentProgramDetailBinding(@NonNull ConstraintLayout rootView, @NonNull View fragmentProgramDetailHeaderDivider, @NonNull ConstraintLayout fragmentProgramDetailPagerRoot, @NonNull ViewPager2 fragmentProgramDetailPagerView)
	{
		this.rootView = rootView;
		this.fragmentProgramDetailHeaderDivider = fragmentProgramDetailHeaderDivider;
		this.fragmentProgramDetailPagerRoot = fragmentProgramDetailPagerRoot;
		this.fragmentProgramDetailPagerView = fragmentProgramDetailPagerView;
	}

	@Override
	@NonNull
	public ConstraintLayout getRoot()
	{
		return rootView;
	}

	@NonNull
	public static FragmentProgramDetailBinding inflate(@NonNull LayoutInflater inflater)
	{
		// With no parent, the root is neither attached nor given container layout params.
		return inflate(inflater, null, false);
	}

	@NonNull
	public static FragmentProgramDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent)
	{
		// Inflates unattached even when a parent is given; the parent only informs layout params.
		View root = inflater.inflate(R.layout.fragment_program_detail, parent, false);
		if (attachToParent)
		{
			// Throws NullPointerException if attachToParent is true and parent is null.
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static FragmentProgramDetailBinding bind(@NonNull View rootView)
	{
		int id;
		// id is set before each lookup, so a break reports the divider if it is missing, and
		// otherwise the pager.
		missingId:
		{
			id = R.id.fragment_program_detail_header_divider;
			View fragmentProgramDetailHeaderDivider = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProgramDetailHeaderDivider == null)
			{
				break missingId;
			}

			// Cast between the two lookups, so a non-ConstraintLayout root fails here only if the
			// divider was found.
			ConstraintLayout fragmentProgramDetailPagerRoot = (ConstraintLayout) rootView;

			id = R.id.fragment_program_detail_pager_view;
			ViewPager2 fragmentProgramDetailPagerView = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProgramDetailPagerView == null)
			{
				break missingId;
			}

			// Reached only when both child lookups returned non-null views.
			return new FragmentProgramDetailBinding((ConstraintLayout) rootView, fragmentProgramDetailHeaderDivider, fragmentProgramDetailPagerRoot, fragmentProgramDetailPagerView);
		}
		// Turns the missing numeric id into its resource name for the exception text.
		String missingId = rootView.getResources().getResourceName(id);
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
