/*
 * Groups a title, a summary and an ordered list of cling Item objects; addItem appends to the list
 * without checking for null or duplicates.
 */
package com.lanvitia.device;

import java.util.ArrayList;

import org.teleal.cling.support.model.item.Item;

/**
 * 
 * 目录项
 *
 */
final public class ItemGroup
{
    public String                 title = null;
    public String                 summary = null;
    public ArrayList<Item>   items = new ArrayList<Item>();
    
    public ItemGroup()
    {
        title = null;
        summary = null;
        items = new ArrayList<Item>();
    }
    
    /**
     * 添加目录项
     * 
     * @param item
     */
    final public void addItem(Item item)
    {
        items.add(item);
    }
}
