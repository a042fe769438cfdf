/*
 * Stores the home key, menu key and panel bar switches as integers in Settings.System, with 1 for
 * enabled and 0 for disabled, through a lazily created singleton. Every read and write takes a
 * caller-supplied Context for its ContentResolver.
 */
package com.rscja.system;

import android.content.Context;
import android.provider.Settings;

class SystemSettingsHelper {
	
	  private static SystemSettingsHelper instance = null;
	  private final int DISABLED_VALUE = 0;
	  private final int ENABLED_VALUE = 1;
	  private final String HOME_KEY_SETTING = "pwm_home";
	  private final String MENU_KEY_SETTING = "pwm_menu";
	  private final String PANEL_BAR_SETTING = "PANEL_BAR_STATUS";
	  
	  public static SystemSettingsHelper getInstance() {
			  if (instance == null) {
				  instance = new SystemSettingsHelper();
		  }
		  return instance;
	  }
	  
	  public boolean isHomeKeyEnabled(Context context) {
		  // A missing setting falls back to ENABLED_VALUE and so reads as enabled. Only an exact 1
		  // counts as enabled, so a stored 2 reads as disabled; the menu-key and panel-bar checks
		  // follow the same rule.
		  if (Settings.System.getInt(context.getContentResolver(), HOME_KEY_SETTING, ENABLED_VALUE) == ENABLED_VALUE) {
			  return true;
		  }
		  return false;
	  }
	  
	  public boolean isMenuKeyEnabled(Context context){
		  if (Settings.System.getInt(context.getContentResolver(), MENU_KEY_SETTING, ENABLED_VALUE) == ENABLED_VALUE){
			  return true;
		  } 
		  return false;
	  }
	  
	  public boolean isPanelBarEnabled(Context context) {

		  if (Settings.System.getInt(context.getContentResolver(), PANEL_BAR_SETTING, ENABLED_VALUE) == ENABLED_VALUE) {
			  return true;
		  }
		  return false;
	  }
	  
	  public boolean setHomeKeyEnabled(Context context, boolean enabled)
	  {
		// The result comes directly from Settings.System.putInt. The menu-key and panel-bar
		// setters use the same 1/0 mapping.
		return Settings.System.putInt(context.getContentResolver(), HOME_KEY_SETTING, enabled ? ENABLED_VALUE : DISABLED_VALUE);
	  }
	  
	  public boolean setMenuKeyEnabled(Context context, boolean enabled) {
		  return Settings.System.putInt(context.getContentResolver(), MENU_KEY_SETTING, enabled ? ENABLED_VALUE : DISABLED_VALUE);
	  }
	  
	  public boolean setPanelBarEnabled(Context context, boolean enabled) {

		return Settings.System.putInt(context.getContentResolver(), PANEL_BAR_SETTING, enabled ? ENABLED_VALUE : DISABLED_VALUE);
	  }
	}
