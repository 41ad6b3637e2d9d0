package de.evlator.klack.ui;

/**
 * Interface fuer Subscriber zum Empfang, wenn im gemeinsamen Scrollbereich der Listenkopf/Timetable etwas angewaehlt
 * wird
 */
public interface ISiblingRemoteScrollView {

  /**
   * aSender identifies the view that started the scroll, so a receiver can tell it apart from
   * itself.
   */
  void remoteScrollTo(int aY, int aRowHeight, ISiblingRemoteScrollView aSender);
  int[] getBroadcastsPerDayAsArray();
  int getElementsPerRow();
  int getRowHeight();
}
