/*
 * Optional adapter hook; FlowLayoutView calls getFlowView instead of getView when an adapter
 * implements it.
 */
package de.evlator.ui;

public interface FlowAdapter {

  public android.view.View getFlowView(int position, android.view.View convertView, android.view.ViewGroup parent);

}
