package com.rscja.system;

/**
 * Each feature has a getter and a setter. Setters return whether the change was stored or applied.
 * Getters read the stored flag and do not query the live hardware state.
 */
public abstract interface ISystemInterfaces
{
  public abstract boolean isEnableSystemSettingButton();

  public abstract boolean setEnableSystemSettingButton(boolean paramBoolean);

  public abstract boolean isEnableNavigationBar();

  public abstract boolean setEnableNavigationBar(boolean paramBoolean);

  public abstract boolean isEnableHomeKey();

  public abstract boolean setEnableHomeKey(boolean paramBoolean);

  public abstract boolean isEnablePanelBar();

  public abstract boolean setEnablePanelBar(boolean paramBoolean);

   public abstract boolean isEnableWifi();
  
   public abstract boolean setEnableWifi(boolean paramBoolean);
  
   public abstract boolean isEnableMenuKey(); 
   
   public abstract boolean setEnableMenuKey(boolean paramBoolean); 

   public abstract boolean isEnable4G();
   
   public abstract boolean setEnable4G(boolean paramBoolean); 

   public abstract boolean isEnableCamera();
   
   public abstract boolean setEnableCamera(boolean paramBoolean); 

   public abstract boolean isEnableBlueth();
   
   public abstract boolean setEnableBlueth(boolean paramBoolean); 

   public abstract boolean isEnableOtg();
   
   public abstract boolean setEnableOtg(boolean paramBoolean); 

   public abstract boolean isEnableScreensho();
   
   public abstract boolean setEnableScreensho(boolean paramBoolean); 
}
