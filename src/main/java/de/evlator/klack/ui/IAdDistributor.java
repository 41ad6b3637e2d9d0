package de.evlator.klack.ui;

import android.view.View;

import java.util.List;

/**
 * Contract for supplying ad views to list positions. Every position-based call is qualified by
 * aIsFooter.
 */
public interface IAdDistributor {
  View getAdView(int aInsertPosition, boolean aRequest, boolean aIsFooter);
  void removeAdView(int aItemPosition, boolean aIsFooter);
  boolean hasAdViewAtPosition(int aCurrentPosition, boolean aIsFooter);
  void moveAdView(int aFromPosition, int aToPosition, boolean aIsFooter);
  void clearAds();
  void pokeAdItems();
  int getMaxHeightOfPlacement(int aPosition, boolean aIsFooter);
  void detachAdViews();
  List<String> getAdKeywords();
}
