package com.pridatro.billing.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The owned purchases whose signatures verified.
 */
public class Inventory
{
	List<Purchase>						m_purchases = new ArrayList<Purchase>();

	public List<Purchase> getAllPurchases()
	{
		// Returns the live list, not a copy.
		return m_purchases;
	}
}
