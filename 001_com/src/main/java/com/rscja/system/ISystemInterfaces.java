/*
 * Declares paired queries and toggles for device features such as the navigation bar, hardware
 * keys, radios, camera, OTG and screenshots. Every member is either an is-method that reports a
 * stored state or a set-method that applies a new state and returns a boolean result.
 */
package com.rscja.system;

public abstract interface ISystemInterfaces
{
  public abstract boolean isEnableSystemSettingButton();

  /**
   * In the shown implementation, a set-method's boolean reports whether the underlying write
   * succeeded. It does not re-read the state afterwards.
   */
  public abstract boolean setEnableSystemSettingButton(boolean enabled);

  public abstract boolean isEnableNavigationBar();

  public abstract boolean setEnableNavigationBar(boolean enabled);

  public abstract boolean isEnableHomeKey();

  public abstract boolean setEnableHomeKey(boolean enabled);

  public abstract boolean isEnablePanelBar();

  public abstract boolean setEnablePanelBar(boolean enabled);

   public abstract boolean isEnableWifi();
  
   public abstract boolean setEnableWifi(boolean enabled);
  
   public abstract boolean isEnableMenuKey(); 
   
   public abstract boolean setEnableMenuKey(boolean enabled); 

   public abstract boolean isEnable4G();
   
   public abstract boolean setEnable4G(boolean enabled); 

   public abstract boolean isEnableCamera();
   
   public abstract boolean setEnableCamera(boolean enabled); 

   public abstract boolean isEnableBlueth();
   
   public abstract boolean setEnableBlueth(boolean enabled); 

   public abstract boolean isEnableOtg();
   
   public abstract boolean setEnableOtg(boolean enabled); 

   public abstract boolean isEnableScreensho();
   
   public abstract boolean setEnableScreensho(boolean enabled); 
}
