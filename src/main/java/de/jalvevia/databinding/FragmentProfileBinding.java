/*
 * Gives typed access to the views of the fragment_profile layout, whose root is a ScrollView.
 * inflate builds the tree and passes it to bind, which checks twenty child ids in alphabetical
 * order of their names and stops at the first one it cannot find. Unlike a layout whose root is a
 * ConstraintLayout, the ConstraintLayout here, fragmentProfileRoot, is a descendant found by id,
 * not the root itself. The fields cover a submit view, ten TextInputLayout inputs, labels and
 * texts for email, username and salutation, a salutation RadioGroup and three RadioButtons.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;

import de.evlator.widget.TextView;
import de.jalvevia.R;

/**
 * Layout {@link de.jalvevia.R.layout#fragment_profile fragment_profile}.
 */
@SuppressWarnings("ALL")
public final class FragmentProfileBinding implements ViewBinding
{

	/**
	 * Root returned by getRoot. It is cast to ScrollView only when the binding is built, so
	 * another root type fails there with ClassCastException.
	 */
	@NonNull
	private final ScrollView rootView;
	@NonNull
	public final TextView fragmentProfileBtnSubmit;
	@NonNull
	public final TextInputLayout fragmentProfileInputBirthdate;
	@NonNull
	public final TextInputLayout fragmentProfileInputCity;
	@NonNull
	public final TextInputLayout fragmentProfileInputFirstname;
	@NonNull
	public final TextInputLayout fragmentProfileInputPassword;
	@NonNull
	public final TextInputLayout fragmentProfileInputPasswordRepeat;
	@NonNull
	public final TextInputLayout fragmentProfileInputPhone;
	@NonNull
	public final TextInputLayout fragmentProfileInputStreet;
	@NonNull
	public final TextInputLayout fragmentProfileInputSurname;
	@NonNull
	public final TextInputLayout fragmentProfileInputZip;
	@NonNull
	public final TextView fragmentProfileLabelEmail;
	@NonNull
	public final TextView fragmentProfileLabelSalutation;
	@NonNull
	public final TextView fragmentProfileLabelUsername;
	@NonNull
	public final RadioGroup fragmentProfileRadioGroupSalutation;
	/**
	 * A child of the ScrollView, found by id in bind, and so a different object from rootView.
	 */
	@NonNull
	public final ConstraintLayout fragmentProfileRoot;
	@NonNull
	public final TextView fragmentProfileTextEmail;
	@NonNull
	public final TextView fragmentProfileTextUsername;
	/**
	 * The three salutation buttons are found by searching the whole tree, not the RadioGroup, so
	 * bind does not check that they sit inside fragmentProfileRadioGroupSalutation.
	 */
	@NonNull
	public final RadioButton salutationFemale;
	@NonNull
	public final RadioButton salutationMale;
	@NonNull
	public final RadioButton salutationNone;

	/**
	 * Private, so instances come only from bind, after all twenty lookups have returned non-null.
	 */
	private FragmentProfileBinding(@NonNull ScrollView rootView, @NonNull TextView fragmentProfileBtnSubmit, @NonNull TextInputLayout fragmentProfileInputBirthdate, @NonNull TextInputLayout fragmentProfileInputCity, @NonNull TextInputLayout fragmentProfileInputFirstname, @NonNull TextInputLayout fragmentProfileInputPassword, @NonNull TextInputLayout fragmentProfileInputPasswordRepeat, @NonNull TextInputLayout fragmentProfileInputPhone, @NonNull TextInputLayout fragmentProfileInputStreet, @NonNull TextInputLayout fragmentProfileInputSurname, @NonNull TextInputLayout fragmentProfileInputZip, @NonNull TextView fragmentProfileLabelEmail, @NonNull TextView fragmentProfileLabelSalutation, @NonNull TextView fragmentProfileLabelUsername, @NonNull RadioGroup fragmentProfileRadioGroupSalutation, @NonNull ConstraintLayout fragmentProfileRoot, @NonNull TextView fragmentProfileTextEmail, @NonNull TextView fragmentProfileTextUsername, @NonNull RadioButton salutationFemale, @NonNull RadioButton salutationMale, @NonNull RadioButton salutationNone)
	{
		this.rootView = rootView;
		this.fragmentProfileBtnSubmit = fragmentProfileBtnSubmit;
		this.fragmentProfileInputBirthdate = fragmentProfileInputBirthdate;
		this.fragmentProfileInputCity = fragmentProfileInputCity;
		this.fragmentProfileInputFirstname = fragmentProfileInputFirstname;
		this.fragmentProfileInputPassword = fragmentProfileInputPassword;
		this.fragmentProfileInputPasswordRepeat = fragmentProfileInputPasswordRepeat;
		this.fragmentProfileInputPhone = fragmentProfileInputPhone;
		this.fragmentProfileInputStreet = fragmentProfileInputStreet;
		this.fragmentProfileInputSurname = fragmentProfileInputSurname;
		this.fragmentProfileInputZip = fragmentProfileInputZip;
		this.fragmentProfileLabelEmail = fragmentProfileLabelEmail;
		this.fragmentProfileLabelSalutation = fragmentProfileLabelSalutation;
		this.fragmentProfileLabelUsername = fragmentProfileLabelUsername;
		this.fragmentProfileRadioGroupSalutation = fragmentProfileRadioGroupSalutation;
		this.fragmentProfileRoot = fragmentProfileRoot;
		this.fragmentProfileTextEmail = fragmentProfileTextEmail;
		this.fragmentProfileTextUsername = fragmentProfileTextUsername;
		this.salutationFemale = salutationFemale;
		this.salutationMale = salutationMale;
		this.salutationNone = salutationNone;
	}

	@Override
	@NonNull
	public ScrollView getRoot()
	{
		return rootView;
	}

	@NonNull
	public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater)
	{
		// Inflates with no parent, so the root's layout attributes get no container to produce
		// layout params from, and the view stays unattached.
		return inflate(inflater, null, false);
	}

	@NonNull
	public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent)
	{
		// attachToParent is always false for the inflater; a non-null parent is used only to build
		// layout params that match its type.
		View root = inflater.inflate(R.layout.fragment_profile, parent, false);
		if (attachToParent)
		{
			// Requires a non-null parent when attachToParent is true; otherwise this throws
			// NullPointerException.
			parent.addView(root);
		}
		return bind(root);
	}

	@NonNull
	public static FragmentProfileBinding bind(@NonNull View rootView)
	{
		int id;
		// Each lookup first stores its id, so a break leaves id holding the id that returned null.
		// The order is alphabetical by id name, so when several views are absent, the
		// alphabetically first one is reported. For example, if input_city and label_email are
		// both missing, the message names input_city.
		missingId:
		{
			// The submit control is typed as the project's TextView, so any view with this id must
			// be that class or the assignment throws ClassCastException.
			id = R.id.fragment_profile_btn_submit;
			TextView fragmentProfileBtnSubmit = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProfileBtnSubmit == null)
			{
				break missingId;
			}

			// The ten inputs from birthdate to zip are each looked up on their own; a missing one
			// stops the checks before any later input is reached.
			id = R.id.fragment_profile_input_birthdate;
			TextInputLayout fragmentProfileInputBirthdate = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProfileInputBirthdate == null)
			{
				break missingId;
			}

			id = R.id.fragment_profile_input_city;
			TextInputLayout fragmentProfileInputCity = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProfileInputCity == null)
			{
				break missingId;
			}

			id = R.id.fragment_profile_input_firstname;
			TextInputLayout fragmentProfileInputFirstname = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProfileInputFirstname == null)
			{
				break missingId;
			}

			id = R.id.fragment_profile_input_password;
			TextInputLayout fragmentProfileInputPassword = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProfileInputPassword == null)
			{
				break missingId;
			}

			id = R.id.fragment_profile_input_password_repeat;
			TextInputLayout fragmentProfileInputPasswordRepeat = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProfileInputPasswordRepeat == null)
			{
				break missingId;
			}

			id = R.id.fragment_profile_input_phone;
			TextInputLayout fragmentProfileInputPhone = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProfileInputPhone == null)
			{
				break missingId;
			}

			id = R.id.fragment_profile_input_street;
			TextInputLayout fragmentProfileInputStreet = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProfileInputStreet == null)
			{
				break missingId;
			}

			id = R.id.fragment_profile_input_surname;
			TextInputLayout fragmentProfileInputSurname = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProfileInputSurname == null)
			{
				break missingId;
			}

			id = R.id.fragment_profile_input_zip;
			TextInputLayout fragmentProfileInputZip = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProfileInputZip == null)
			{
				break missingId;
			}

			// Labels and value texts use the same TextView class as the submit control, not
			// android.widget.TextView.
			id = R.id.fragment_profile_label_email;
			TextView fragmentProfileLabelEmail = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProfileLabelEmail == null)
			{
				break missingId;
			}

			id = R.id.fragment_profile_label_salutation;
			TextView fragmentProfileLabelSalutation = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProfileLabelSalutation == null)
			{
				break missingId;
			}

			id = R.id.fragment_profile_label_username;
			TextView fragmentProfileLabelUsername = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProfileLabelUsername == null)
			{
				break missingId;
			}

			// The group is checked before its buttons, so a layout missing the group and the
			// buttons reports the group.
			id = R.id.fragment_profile_radio_group_salutation;
			RadioGroup fragmentProfileRadioGroupSalutation = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProfileRadioGroupSalutation == null)
			{
				break missingId;
			}

			// Found as a descendant, because here the root is a ScrollView. If it is missing, the
			// error names this id rather than failing on a cast.
			id = R.id.fragment_profile_root;
			ConstraintLayout fragmentProfileRoot = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProfileRoot == null)
			{
				break missingId;
			}

			id = R.id.fragment_profile_text_email;
			TextView fragmentProfileTextEmail = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProfileTextEmail == null)
			{
				break missingId;
			}

			id = R.id.fragment_profile_text_username;
			TextView fragmentProfileTextUsername = ViewBindings.findChildViewById(rootView, id);
			if (fragmentProfileTextUsername == null)
			{
				break missingId;
			}

			// The three salutation buttons are checked last, in the order female, male, none.
			id = R.id.salutation_female;
			RadioButton salutationFemale = ViewBindings.findChildViewById(rootView, id);
			if (salutationFemale == null)
			{
				break missingId;
			}

			id = R.id.salutation_male;
			RadioButton salutationMale = ViewBindings.findChildViewById(rootView, id);
			if (salutationMale == null)
			{
				break missingId;
			}

			id = R.id.salutation_none;
			RadioButton salutationNone = ViewBindings.findChildViewById(rootView, id);
			if (salutationNone == null)
			{
				break missingId;
			}

			// The ScrollView cast happens only here, after all lookups have succeeded, so a wrong
			// root type shows up last of all the failures.
			return new FragmentProfileBinding((ScrollView) rootView, fragmentProfileBtnSubmit, fragmentProfileInputBirthdate, fragmentProfileInputCity, fragmentProfileInputFirstname, fragmentProfileInputPassword, fragmentProfileInputPasswordRepeat, fragmentProfileInputPhone, fragmentProfileInputStreet, fragmentProfileInputSurname, fragmentProfileInputZip, fragmentProfileLabelEmail, fragmentProfileLabelSalutation, fragmentProfileLabelUsername, fragmentProfileRadioGroupSalutation, fragmentProfileRoot, fragmentProfileTextEmail, fragmentProfileTextUsername, salutationFemale, salutationMale, salutationNone);
		}
		// Converts the stored numeric id to its package:type/entry name for the message.
		String missingId = rootView.getResources().getResourceName(id);
		// Thrown as NullPointerException, which callers of bind and both inflate overloads
		// receive.
		throw new NullPointerException("Missing required view with ID: ".concat(missingId));
	}
}
