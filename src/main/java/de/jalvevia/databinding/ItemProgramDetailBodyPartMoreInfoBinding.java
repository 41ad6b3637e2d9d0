/*
 * Holds typed references to the views of the item_program_detail_body_part_more_info layout, so
 * callers read fields instead of searching the view tree. Both inflate overloads inflate that
 * layout and pass its root to bind. Bind looks up each id in a fixed order, lets each result take
 * the type of its field, and hands all of them to the private constructor. The first id that
 * cannot be found stops the lookups and becomes a NullPointerException naming that id, so an
 * instance exists only when every lookup succeeded. After construction the final fields point into
 * the live view tree, and the binding keeps no other state.
 */
package de.jalvevia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.evlator.tele.ui.TextViewScalable;
import de.jalvevia.R;

/**
 * Implements ViewBinding only through getRoot. All other access is through the public final
 * fields, which stay set to the same views for the life of the binding.
 */
public final class ItemProgramDetailBodyPartMoreInfoBinding implements ViewBinding {
  /**
   * The layout's top ConstraintLayout. Bind casts the same rootView object into this field and
   * into fragmentProgramDetailBodyPartMoreInfoRoot, so both fields always hold one object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Barrier is a ConstraintLayout helper whose position follows the views it references. Only the
   * reference is kept here, and no code in this class moves it.
   */
  @NonNull
  public final Barrier barrierActors;

  @NonNull
  public final Barrier barrierLanguages;

  @NonNull
  public final View fragmentProgramDetailBodyPartDivider;

  /**
   * Declared as a plain View, so only the View API is available through this field without a cast.
   */
  @NonNull
  public final View fragmentProgramDetailBodyPartMoreInfoActorsContainer;

  /**
   * Group is a ConstraintLayout helper that applies its visibility to every view it references.
   * Setting visibility on it therefore changes several views at once rather than one.
   */
  @NonNull
  public final Group fragmentProgramDetailBodyPartMoreInfoActorsGrp;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartMoreInfoActorsLabel;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartMoreInfoActorsLess;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartMoreInfoActorsMore;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartMoreInfoActorsText;

  @NonNull
  public final Group fragmentProgramDetailBodyPartMoreInfoAgeGrp;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartMoreInfoAgeLabel;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartMoreInfoAgeText;

  @NonNull
  public final Group fragmentProgramDetailBodyPartMoreInfoDirectorGrp;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartMoreInfoDirectorLabel;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartMoreInfoDirectorText;

  @NonNull
  public final View fragmentProgramDetailBodyPartMoreInfoLanguagesContainer;

  @NonNull
  public final Group fragmentProgramDetailBodyPartMoreInfoLanguagesGrp;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartMoreInfoLanguagesLabel;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartMoreInfoLanguagesLess;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartMoreInfoLanguagesMore;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartMoreInfoLanguagesText;

  @NonNull
  public final Group fragmentProgramDetailBodyPartMoreInfoOriginalTitleGrp;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartMoreInfoOriginalTitleLabel;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartMoreInfoOriginalTitleText;

  /**
   * Holds the same object as rootView; getRoot and this field can be used interchangeably.
   */
  @NonNull
  public final ConstraintLayout fragmentProgramDetailBodyPartMoreInfoRoot;

  @NonNull
  public final Group fragmentProgramDetailBodyPartMoreInfoRuntimeGrp;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartMoreInfoRuntimeLabel;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartMoreInfoRuntimeText;

  @NonNull
  public final TextViewScalable fragmentProgramDetailBodyPartMoreInfoTitle;

  /**
   * Private, so bind is the only way to get an instance. It does no null checks of its own and
   * relies on bind having rejected every missing view first.
   */
  private ItemProgramDetailBodyPartMoreInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrierActors, @NonNull Barrier barrierLanguages,
      @NonNull View fragmentProgramDetailBodyPartDivider,
      @NonNull View fragmentProgramDetailBodyPartMoreInfoActorsContainer,
      @NonNull Group fragmentProgramDetailBodyPartMoreInfoActorsGrp,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartMoreInfoActorsLabel,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartMoreInfoActorsLess,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartMoreInfoActorsMore,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartMoreInfoActorsText,
      @NonNull Group fragmentProgramDetailBodyPartMoreInfoAgeGrp,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartMoreInfoAgeLabel,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartMoreInfoAgeText,
      @NonNull Group fragmentProgramDetailBodyPartMoreInfoDirectorGrp,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartMoreInfoDirectorLabel,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartMoreInfoDirectorText,
      @NonNull View fragmentProgramDetailBodyPartMoreInfoLanguagesContainer,
      @NonNull Group fragmentProgramDetailBodyPartMoreInfoLanguagesGrp,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartMoreInfoLanguagesLabel,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartMoreInfoLanguagesLess,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartMoreInfoLanguagesMore,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartMoreInfoLanguagesText,
      @NonNull Group fragmentProgramDetailBodyPartMoreInfoOriginalTitleGrp,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartMoreInfoOriginalTitleLabel,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartMoreInfoOriginalTitleText,
      @NonNull ConstraintLayout fragmentProgramDetailBodyPartMoreInfoRoot,
      @NonNull Group fragmentProgramDetailBodyPartMoreInfoRuntimeGrp,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartMoreInfoRuntimeLabel,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartMoreInfoRuntimeText,
      @NonNull TextViewScalable fragmentProgramDetailBodyPartMoreInfoTitle) {
    // Plain field copies. The order of these assignments has no effect, because nothing reads the
    // fields until the constructor returns.
    this.rootView = rootView;
    this.barrierActors = barrierActors;
    this.barrierLanguages = barrierLanguages;
    this.fragmentProgramDetailBodyPartDivider = fragmentProgramDetailBodyPartDivider;
    this.fragmentProgramDetailBodyPartMoreInfoActorsContainer = fragmentProgramDetailBodyPartMoreInfoActorsContainer;
    this.fragmentProgramDetailBodyPartMoreInfoActorsGrp = fragmentProgramDetailBodyPartMoreInfoActorsGrp;
    this.fragmentProgramDetailBodyPartMoreInfoActorsLabel = fragmentProgramDetailBodyPartMoreInfoActorsLabel;
    this.fragmentProgramDetailBodyPartMoreInfoActorsLess = fragmentProgramDetailBodyPartMoreInfoActorsLess;
    this.fragmentProgramDetailBodyPartMoreInfoActorsMore = fragmentProgramDetailBodyPartMoreInfoActorsMore;
    this.fragmentProgramDetailBodyPartMoreInfoActorsText = fragmentProgramDetailBodyPartMoreInfoActorsText;
    this.fragmentProgramDetailBodyPartMoreInfoAgeGrp = fragmentProgramDetailBodyPartMoreInfoAgeGrp;
    this.fragmentProgramDetailBodyPartMoreInfoAgeLabel = fragmentProgramDetailBodyPartMoreInfoAgeLabel;
    this.fragmentProgramDetailBodyPartMoreInfoAgeText = fragmentProgramDetailBodyPartMoreInfoAgeText;
    this.fragmentProgramDetailBodyPartMoreInfoDirectorGrp = fragmentProgramDetailBodyPartMoreInfoDirectorGrp;
    this.fragmentProgramDetailBodyPartMoreInfoDirectorLabel = fragmentProgramDetailBodyPartMoreInfoDirectorLabel;
    this.fragmentProgramDetailBodyPartMoreInfoDirectorText = fragmentProgramDetailBodyPartMoreInfoDirectorText;
    this.fragmentProgramDetailBodyPartMoreInfoLanguagesContainer = fragmentProgramDetailBodyPartMoreInfoLanguagesContainer;
    this.fragmentProgramDetailBodyPartMoreInfoLanguagesGrp = fragmentProgramDetailBodyPartMoreInfoLanguagesGrp;
    this.fragmentProgramDetailBodyPartMoreInfoLanguagesLabel = fragmentProgramDetailBodyPartMoreInfoLanguagesLabel;
    this.fragmentProgramDetailBodyPartMoreInfoLanguagesLess = fragmentProgramDetailBodyPartMoreInfoLanguagesLess;
    this.fragmentProgramDetailBodyPartMoreInfoLanguagesMore = fragmentProgramDetailBodyPartMoreInfoLanguagesMore;
    this.fragmentProgramDetailBodyPartMoreInfoLanguagesText = fragmentProgramDetailBodyPartMoreInfoLanguagesText;
    this.fragmentProgramDetailBodyPartMoreInfoOriginalTitleGrp = fragmentProgramDetailBodyPartMoreInfoOriginalTitleGrp;
    this.fragmentProgramDetailBodyPartMoreInfoOriginalTitleLabel = fragmentProgramDetailBodyPartMoreInfoOriginalTitleLabel;
    this.fragmentProgramDetailBodyPartMoreInfoOriginalTitleText = fragmentProgramDetailBodyPartMoreInfoOriginalTitleText;
    this.fragmentProgramDetailBodyPartMoreInfoRoot = fragmentProgramDetailBodyPartMoreInfoRoot;
    this.fragmentProgramDetailBodyPartMoreInfoRuntimeGrp = fragmentProgramDetailBodyPartMoreInfoRuntimeGrp;
    this.fragmentProgramDetailBodyPartMoreInfoRuntimeLabel = fragmentProgramDetailBodyPartMoreInfoRuntimeLabel;
    this.fragmentProgramDetailBodyPartMoreInfoRuntimeText = fragmentProgramDetailBodyPartMoreInfoRuntimeText;
    this.fragmentProgramDetailBodyPartMoreInfoTitle = fragmentProgramDetailBodyPartMoreInfoTitle;
  }

  /**
   * Satisfies the ViewBinding contract with the covariant ConstraintLayout type. This saves
   * callers a cast when they need layout-specific methods on the root.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attach. LayoutInflater then has no parent to build layout params
   * from, so the root element's layout_width and layout_height are not turned into LayoutParams on
   * the returned root.
   */
  @NonNull
  public static ItemProgramDetailBodyPartMoreInfoBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, or parent.addView throws a
   * NullPointerException. When it is false, parent may be null and is only used by the inflater to
   * build layout params.
   */
  @NonNull
  public static ItemProgramDetailBodyPartMoreInfoBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attaching. With true, LayoutInflater
    // returns the parent instead of the inflated view, and bind would then search and cast the
    // wrong root.
    View root = inflater.inflate(R.layout.item_program_detail_body_part_more_info, parent, false);
    // Attaching happens only after inflation, using the LayoutParams the inflater already built
    // from parent. The result matches inflating with attachToRoot true, but root still refers to
    // the layout's own top view.
    if (attachToParent) {
      parent.addView(root);
    }
    // Bind runs after the optional addView. If bind throws for a missing id, the inflated root has
    // already been added to parent.
    return bind(root);
  }

  /**
   * Precondition: rootView must be a ConstraintLayout holding every id listed below, each of a
   * type matching its field. A view whose id is found but whose type differs fails with a
   * ClassCastException at the assignment rather than with the missing-id message. Bind can also be
   * called directly on a view that was inflated elsewhere.
   */
  @NonNull
  public static ItemProgramDetailBodyPartMoreInfoBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so that a missing view can be reported by name.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the id that
    // failed. A successful run returns from inside the block, so the code after it runs only on
    // failure.
    missingId: {
      id = R.id.barrier_actors;
      // findChildViewById is generic, and the target variable fixes its return type. The cast to
      // Barrier is therefore checked here at run time.
      Barrier barrierActors = ViewBindings.findChildViewById(rootView, id);
      if (barrierActors == null) {
        break missingId;
      }

      id = R.id.barrier_languages;
      Barrier barrierLanguages = ViewBindings.findChildViewById(rootView, id);
      if (barrierLanguages == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_divider;
      View fragmentProgramDetailBodyPartDivider = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartDivider == null) {
        break missingId;
      }

      // Lookups follow the field order of the class. When several views are missing, only the
      // first in this order is reported, for example actors_container before actors_grp.
      id = R.id.fragment_program_detail_body_part_more_info_actors_container;
      View fragmentProgramDetailBodyPartMoreInfoActorsContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoActorsContainer == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_actors_grp;
      Group fragmentProgramDetailBodyPartMoreInfoActorsGrp = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoActorsGrp == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_actors_label;
      TextViewScalable fragmentProgramDetailBodyPartMoreInfoActorsLabel = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoActorsLabel == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_actors_less;
      TextViewScalable fragmentProgramDetailBodyPartMoreInfoActorsLess = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoActorsLess == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_actors_more;
      TextViewScalable fragmentProgramDetailBodyPartMoreInfoActorsMore = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoActorsMore == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_actors_text;
      TextViewScalable fragmentProgramDetailBodyPartMoreInfoActorsText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoActorsText == null) {
        break missingId;
      }

      // Each labelled row follows the same group, label, text lookup pattern. Adding a view to the
      // layout and to this class means adding one more id-lookup-check step in the matching
      // position.
      id = R.id.fragment_program_detail_body_part_more_info_age_grp;
      Group fragmentProgramDetailBodyPartMoreInfoAgeGrp = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoAgeGrp == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_age_label;
      TextViewScalable fragmentProgramDetailBodyPartMoreInfoAgeLabel = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoAgeLabel == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_age_text;
      TextViewScalable fragmentProgramDetailBodyPartMoreInfoAgeText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoAgeText == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_director_grp;
      Group fragmentProgramDetailBodyPartMoreInfoDirectorGrp = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoDirectorGrp == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_director_label;
      TextViewScalable fragmentProgramDetailBodyPartMoreInfoDirectorLabel = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoDirectorLabel == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_director_text;
      TextViewScalable fragmentProgramDetailBodyPartMoreInfoDirectorText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoDirectorText == null) {
        break missingId;
      }

      // As with the actors container, this view is typed as plain View, so any view class under
      // this id passes the check.
      id = R.id.fragment_program_detail_body_part_more_info_languages_container;
      View fragmentProgramDetailBodyPartMoreInfoLanguagesContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoLanguagesContainer == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_languages_grp;
      Group fragmentProgramDetailBodyPartMoreInfoLanguagesGrp = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoLanguagesGrp == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_languages_label;
      TextViewScalable fragmentProgramDetailBodyPartMoreInfoLanguagesLabel = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoLanguagesLabel == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_languages_less;
      TextViewScalable fragmentProgramDetailBodyPartMoreInfoLanguagesLess = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoLanguagesLess == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_languages_more;
      TextViewScalable fragmentProgramDetailBodyPartMoreInfoLanguagesMore = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoLanguagesMore == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_languages_text;
      TextViewScalable fragmentProgramDetailBodyPartMoreInfoLanguagesText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoLanguagesText == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_original_title_grp;
      Group fragmentProgramDetailBodyPartMoreInfoOriginalTitleGrp = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoOriginalTitleGrp == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_original_title_label;
      TextViewScalable fragmentProgramDetailBodyPartMoreInfoOriginalTitleLabel = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoOriginalTitleLabel == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_original_title_text;
      TextViewScalable fragmentProgramDetailBodyPartMoreInfoOriginalTitleText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoOriginalTitleText == null) {
        break missingId;
      }

      // The root is not searched for by id; the view passed in is itself the layout root. This
      // cast throws a ClassCastException when rootView is not a ConstraintLayout, but only after
      // all earlier lookups have succeeded.
      ConstraintLayout fragmentProgramDetailBodyPartMoreInfoRoot = (ConstraintLayout) rootView;

      // Continues after the root cast so the remaining lookups keep the class's field order. Id is
      // still set here, because the root step above did not change it.
      id = R.id.fragment_program_detail_body_part_more_info_runtime_grp;
      Group fragmentProgramDetailBodyPartMoreInfoRuntimeGrp = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoRuntimeGrp == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_runtime_label;
      TextViewScalable fragmentProgramDetailBodyPartMoreInfoRuntimeLabel = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoRuntimeLabel == null) {
        break missingId;
      }

      id = R.id.fragment_program_detail_body_part_more_info_runtime_text;
      TextViewScalable fragmentProgramDetailBodyPartMoreInfoRuntimeText = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoRuntimeText == null) {
        break missingId;
      }

      // Last required view. Passing this check means every lookup succeeded and the block returns
      // below.
      id = R.id.fragment_program_detail_body_part_more_info_title;
      TextViewScalable fragmentProgramDetailBodyPartMoreInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (fragmentProgramDetailBodyPartMoreInfoTitle == null) {
        break missingId;
      }

      // rootView is cast a second time for the rootView field. This second cast cannot fail,
      // because the same cast already succeeded above.
      return new ItemProgramDetailBodyPartMoreInfoBinding((ConstraintLayout) rootView,
          barrierActors, barrierLanguages, fragmentProgramDetailBodyPartDivider,
          fragmentProgramDetailBodyPartMoreInfoActorsContainer,
          fragmentProgramDetailBodyPartMoreInfoActorsGrp,
          fragmentProgramDetailBodyPartMoreInfoActorsLabel,
          fragmentProgramDetailBodyPartMoreInfoActorsLess,
          fragmentProgramDetailBodyPartMoreInfoActorsMore,
          fragmentProgramDetailBodyPartMoreInfoActorsText,
          fragmentProgramDetailBodyPartMoreInfoAgeGrp,
          fragmentProgramDetailBodyPartMoreInfoAgeLabel,
          fragmentProgramDetailBodyPartMoreInfoAgeText,
          fragmentProgramDetailBodyPartMoreInfoDirectorGrp,
          fragmentProgramDetailBodyPartMoreInfoDirectorLabel,
          fragmentProgramDetailBodyPartMoreInfoDirectorText,
          fragmentProgramDetailBodyPartMoreInfoLanguagesContainer,
          fragmentProgramDetailBodyPartMoreInfoLanguagesGrp,
          fragmentProgramDetailBodyPartMoreInfoLanguagesLabel,
          fragmentProgramDetailBodyPartMoreInfoLanguagesLess,
          fragmentProgramDetailBodyPartMoreInfoLanguagesMore,
          fragmentProgramDetailBodyPartMoreInfoLanguagesText,
          fragmentProgramDetailBodyPartMoreInfoOriginalTitleGrp,
          fragmentProgramDetailBodyPartMoreInfoOriginalTitleLabel,
          fragmentProgramDetailBodyPartMoreInfoOriginalTitleText,
          fragmentProgramDetailBodyPartMoreInfoRoot,
          fragmentProgramDetailBodyPartMoreInfoRuntimeGrp,
          fragmentProgramDetailBodyPartMoreInfoRuntimeLabel,
          fragmentProgramDetailBodyPartMoreInfoRuntimeText,
          fragmentProgramDetailBodyPartMoreInfoTitle);
    }
    // Turns the failing numeric id into its resource name in package:type/entry form. For example,
    // a missing first lookup yields a name ending in id/barrier_actors. The id always comes from
    // the shown R.id constants.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails loudly instead of returning null, so a layout and binding that disagree surface at the
    // inflate or bind call rather than later at a field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
