/*
 * Holder callbacks: one takes a nullable title, the other a non-null item view together with its
 * model object.
 */
package de.evlator.klack.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public interface IAdapterViewHolder
{
    void onRefreshTitle(@Nullable String title);

    void iPokeYouHard(@NonNull View listItemView, @NonNull Object model);
}
