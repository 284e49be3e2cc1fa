/*
 * Account editing screen that reuses the base preferences wizard as is, adding no members.
 */
package com.melsalia.free.ui.account;

import com.melsalia.free.wizards.BasePrefsWizard;

public class AccountEdit extends BasePrefsWizard{
	
}
