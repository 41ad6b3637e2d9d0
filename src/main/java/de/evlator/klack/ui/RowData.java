/*
 * Mutable row model that is either a data row holding an item or an ad row holding an ad position
 * and footer flag; the two factories build new rows, and setToAd and refreshWithData convert an
 * existing instance in place.
 */
package de.evlator.klack.ui;

public class RowData
{
	public static final int							VIEW_TYPE_ITEM							= 1;
	public static final int							VIEW_TYPE_ADVERTISING					= 2;

    public Object       item;
    public boolean		isFooter;

    public boolean		isAdRow = false;
    /**
     * -1 means no ad position; dataRow and refreshWithData reset it to -1.
     */
    public int			adPositioning = -1;
	/**
	 * -1 marks it unset; each factory and conversion method resets it to -1, so only setMaxHeight
	 * gives it another value.
	 */
	public int			maxHeight;

    public static RowData adRow(int adPositioning, boolean isFooter)
    {
        RowData rd			= new RowData();
        rd.isAdRow			= true;
        rd.adPositioning	= adPositioning;
        rd.isFooter			= isFooter;
		rd.maxHeight		= -1;
        return rd;
    }
    
    public static RowData dataRow(Object item)
    {
        RowData rd		= new RowData();
        rd.item			= item;
        rd.isAdRow		= false;
        rd.isFooter		= false;
		rd.maxHeight	= -1;
		rd.adPositioning = -1;
        return rd;
    }

    public void setToAd(int adPositioning, boolean isFooter)
    {
        isAdRow			= true;
        item			= null;
		maxHeight		= -1;
        this.adPositioning = adPositioning;
        this.isFooter	= isFooter;
    }
    
    public void refreshWithData(Object item)
    {
        isFooter		= false;
        isAdRow			= false;
        adPositioning	= -1;
		maxHeight		= -1;
        this.item		= item;
    }

	public void setMaxHeight(int height)
	{
		maxHeight = height;
	}
}
