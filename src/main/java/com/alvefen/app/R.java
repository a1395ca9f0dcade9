package com.alvefen.app;

public final class R {
    public static final class anim {
        public static final int dialog_enter=0x7f040000;
        public static final int dialog_exit=0x7f040001;
        public static final int rotate_animation=0x7f040002;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int alipay2=0x7f020000;
        public static final int alipay3=0x7f020001;
        public static final int alipaybtn=0x7f020002;
        public static final int alipaylogo=0x7f020003;
        public static final int best_pay=0x7f020004;
        public static final int cancelorder=0x7f020005;
        public static final int dialog_loading=0x7f020006;
        public static final int dialog_loading_img=0x7f020007;
        public static final int dingdan=0x7f020008;
        public static final int ic_launcher=0x7f020009;
        public static final int loading_bg=0x7f02000a;
        public static final int login=0x7f02000b;
        public static final int nonetwork=0x7f02000c;
        public static final int shape=0x7f02000d;
        public static final int wxlog=0x7f02000e;
        public static final int wxpay=0x7f02000f;
        public static final int wxpay2=0x7f020010;
        public static final int wxpay3=0x7f020011;
        public static final int wxpaylogo=0x7f020012;
    }
    public static final class id {
        public static final int action_settings=0x7f09001a;
        public static final int alipaydiv=0x7f09000d;
        public static final int bcOrder=0x7f090010;
        public static final int botTip=0x7f090009;
        public static final int container=0x7f090000;
        public static final int dialog_loading_view=0x7f090011;
        public static final int et_password=0x7f090007;
        public static final int et_username=0x7f090004;
        public static final int forgetPwd=0x7f09000c;
        public static final int lgbtn=0x7f090008;
        public static final int lgn=0x7f090002;
        public static final int loginbg=0x7f090001;
        public static final int loginname=0x7f090003;
        public static final int loginpwd=0x7f090006;
        public static final int noNetworkLogo=0x7f090014;
        public static final int noNetworkText=0x7f090015;
        public static final int payR=0x7f090017;
        public static final int payRT=0x7f090018;
        public static final int payRT2=0x7f090019;
        public static final int payline=0x7f09000e;
        public static final int progressBar1=0x7f090012;
        public static final int pwd=0x7f090005;
        public static final int refreshNetwork=0x7f090016;
        public static final int regist=0x7f09000a;
        public static final int tipTextView=0x7f090013;
        public static final int wxbtn=0x7f09000b;
        public static final int wxpaydiv=0x7f09000f;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int activity_pay=0x7f030001;
        public static final int activity_paynew=0x7f030002;
        public static final int dialog_loading=0x7f030003;
        public static final int no_network=0x7f030004;
        public static final int pay_result=0x7f030005;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int action_settings=0x7f060002;
        public static final int alipay=0x7f06000b;
        public static final int alipaytip1=0x7f060012;
        public static final int app_name=0x7f060000;
        public static final int backOrder=0x7f06000e;
        public static final int best_pay=0x7f06000d;
        public static final int forgetPwd=0x7f060009;
        public static final int hello_world=0x7f060001;
        public static final int lgAction=0x7f060007;
        public static final int loginBg=0x7f060005;
        public static final int loginName=0x7f060003;
        public static final int loginpwd=0x7f060004;
        public static final int noNetwork=0x7f060014;
        public static final int payResult=0x7f060010;
        public static final int payTip=0x7f06000f;
        public static final int pay_type=0x7f06000a;
        public static final int refresh=0x7f060015;
        public static final int regist=0x7f060008;
        public static final int returnTip=0x7f060011;
        public static final int wxlog=0x7f060006;
        public static final int wxpay=0x7f06000c;
        public static final int wxpaytip1=0x7f060013;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int PopWindowAnimStyle=0x7f070002;
        public static final int MyDialogStyle=0x7f070003;
    }
}
