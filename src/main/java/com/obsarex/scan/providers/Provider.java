package com.obsarex.scan.providers;

import com.obsarex.scan.Location;

/**
 * Implementations are created reflectively by ProvidersController and stored by getId.
 */
public interface Provider
{
	/**
	 * Gets the ID of the provider.
	 */
	String getId();
	/**
	 * Gets a human readable string
	 * indicating the provider
	 */
	String getTitle();
	/** 
	 * Creates a new location.
	 */
	Location createLocation() throws Exception;
	/**
	 * Returns the UI associated with the provider
	 */
	public ProviderUI getProviderUI();
}
