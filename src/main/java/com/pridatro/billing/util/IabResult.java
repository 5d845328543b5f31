/*
 * Holds one response code and its message; 0 is the only success, so negative helper codes and
 * non-zero store codes both fail, and toString gives e.g. "IabResult: Inventory (response 0)".
 */
package com.pridatro.billing.util;

/**
 * A billing response code, 0 for success, with its message.
 */
public class IabResult
{
	int									m_response;
	String								m_message;

	public IabResult(int response, String message)
	{
		m_response = response;
		m_message = message;
	}

	public int getResponse()
	{
		return m_response;
	}

	public String getMessage()
	{
		return m_message;
	}

	public boolean isSuccess()
	{
		return m_response == 0;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}

	public String toString()
	{
		return "IabResult: " + m_message + " (response " + m_response + ")";
	}
}
