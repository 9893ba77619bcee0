package com.garvenex.adaa.wings;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        public static final int entryImages = 0x7f010000;
    }
    public static final class color {
        public static final int backPink=0x7f060001;
        public static final int backPurple=0x7f060000;
    }
    public static final class drawable {
        public static final int bg_gradient=0x7f020000;
        public static final int bg_start=0x7f020001;
        public static final int close=0x7f020002;
        public static final int facebook_icon=0x7f020003;
        public static final int ic_back=0x7f020004;
        public static final int ic_connect=0x7f020005;
        public static final int ic_launcher=0x7f020006;
        public static final int ic_photo=0x7f020007;
        public static final int ic_setup=0x7f020008;
        public static final int ic_upload=0x7f020009;
        public static final int ol_hand_72=0x7f02000a;
        public static final int ol_hand_h=0x7f02000b;
        public static final int ol_hand_l=0x7f02000c;
        public static final int ol_hand_m=0x7f02000d;
        public static final int ol_wings_72=0x7f02000e;
        public static final int ol_wings_h=0x7f02000f;
        public static final int ol_wings_l=0x7f020010;
        public static final int ol_wings_m=0x7f020011;
    }
    public static final class id {
        public static final int check=0x7f080001;
        public static final int homeAppinfo=0x7f080006;
        public static final int homeBackground=0x7f080003;
        public static final int homeContainer=0x7f080002;
        public static final int homeFacebookButton=0x7f080004;
        public static final int homeWelcome=0x7f080007;
        public static final int homeWingsButton=0x7f080005;
        public static final int image=0x7f080000;
        public static final int menuPreferences=0x7f080012;
        public static final int wingsCaptureButton=0x7f08000a;
        public static final int wingsLayout=0x7f080008;
        public static final int wingsPreviewFrame=0x7f080009;
        public static final int wingsSettingsButton=0x7f08000b;
        public static final int wingsdialogBackButton=0x7f080011;
        public static final int wingsdialogBackText=0x7f080010;
        public static final int wingsdialogLayout=0x7f08000c;
        public static final int wingsdialogPreviewImage=0x7f08000d;
        public static final int wingsdialogUploadButton=0x7f08000f;
        public static final int wingsdialogUploadText=0x7f08000e;
    }
    public static final class layout {
        public static final int listitem=0x7f030000;
        public static final int main=0x7f030001;
        public static final int wings=0x7f030002;
        public static final int wingsdialog=0x7f030003;
        public static final int wingsprocess=0x7f030004;
        public static final int wingsupload=0x7f030005;
    }
    public static final class menu {
        public static final int menu=0x7f070000;
    }
    public static final class string {
        public static final int appName=0x7f050000;
        public static final int appVersion=0x7f050006;
        public static final int homeAppinfo=0x7f050003;
        public static final int homeLoggedIn=0x7f050002;
        public static final int homeWelcome=0x7f050001;
        public static final int menuPreferencesTitle=0x7f05000c;
        public static final int preferencesCameraCategoryTitle=0x7f050007;
        public static final int preferencesCameraPreviewSizeSummary=0x7f05000e;
        public static final int preferencesCameraPreviewSizeTitle=0x7f050009;
        public static final int preferencesCameraSizeSummary=0x7f05000d;
        public static final int preferencesCameraSizeTitle=0x7f050008;
        public static final int preferencesWingsOverlayResulutionSummary=0x7f05000f;
        public static final int preferencesWingsOverlayResulutionTitle=0x7f05000a;
        public static final int preferencesWingsOverlaySelectionSummary=0x7f050010;
        public static final int preferencesWingsOverlaySelectionTitle=0x7f05000b;
        public static final int wingsdialogBack=0x7f050005;
        public static final int wingsdialogUpload=0x7f050004;
    }
    public static final class styleable {
        public static final int ImageListPreference_entryImages = 0;
        public static final int[] ImageListPreference={
        	0x7f010000
        };
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
