/*
 * Declares the callbacks a fragment host offers through its signatures: a stored int index per
 * string key, bundles stored by int index plus one current bundle, moving forward or back to a
 * fragment given by class (with or without removing the caller), removing stored fragments, back
 * actions, and queries on the backlog and the content width.
 */
package com.elrerel.listeners;

import android.os.Bundle;

import com.elrerel.defaultClasses.BaseFragment;

public interface FragmentListener {


	public int getLastSelectedIndex( String typeActiviteit );
	public void setLastSelectedIndex( String typeActiviteit, int index );
	public int getCurrentStoredBunleIndex();
	public void setCurrentFragmentBundle( Bundle bundle );
	public Bundle getCurrentFragmentBundle();
	public Bundle getStoredBundle( int index );
	public void setStoredBundle( Bundle bundle, int index );
	public void fragmentHasLoaded();
	/**
	 * Navigation targets are passed as Class<?>, so any class is accepted at compile time,
	 * together with the bundle to hand over.
	 */
	public void previousFragment( Bundle bundle, Class<?> klasse );
	public void previousFragmentAndRemoveSelf( Bundle bundle, Class<?> klasse );
	public void nextFragment( Bundle bundle, Class<?> klasse );
	public void nextFragmentAndRemoveSelf( Bundle bundle, Class<?> klasse );
	public void removeLastFragment( BaseFragment baseFragment );
	public void removeAllStoredFragments( BaseFragment baseFragment );
	public void removeStoredFragmentsUntilFirstOccurenceOfFragment( BaseFragment baseFragment, Class<?> klasse );
	public void backActionOnFragmentHandlerThreadSafe();
	public void backActionOnFragmentHandler();
	public boolean isFragmentMainFocusInFragmentHandler( BaseFragment baseFragment );
	public boolean hasFragmentLoadedInBacklog( Class<?> klasse );
	public int getWidthContentFrame();
}
