package de.evlator.klack.ui;

import android.view.View;

import java.util.List;

/**
 * Contract for supplying ad views to list positions. Every position-based call is qualified by
 * aIsOnAir.
 */
public interface IAdDistributor {
  View getAdView(int aInsertPosition, boolean aIsOnAir, boolean aRequest);
  void removeAdView(int aItemPosition, boolean aIsOnAir);
  boolean hasAdViewAtPosition(int aCurrentPosition, boolean aIsOnAir);
  void moveAdView(int aFromPosition, int aToPosition, boolean aIsOnAir);
  void clearAds();
  void pokeAdItems();
  int getMaxHeightOfPlacement(int aHeight, boolean aIsOnAir);
  void detachAdViews();
  List<String> getAdKeywords();
}
