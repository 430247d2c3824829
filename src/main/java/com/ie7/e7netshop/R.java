package com.ie7.e7netshop;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int bk=0x7f040006;
        public static final int black=0x7f040001;
        public static final int blue=0x7f040005;
        public static final int gray=0x7f040002;
        public static final int lightgrey=0x7f040004;
        public static final int lightsteelblue=0x7f040003;
        public static final int titlebackground=0x7f040007;
        public static final int white=0x7f040000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int btn_add=0x7f020000;
        public static final int btn_adv=0x7f020001;
        public static final int btn_coupon=0x7f020002;
        public static final int btn_couponscan=0x7f020003;
        public static final int btn_login=0x7f020004;
        public static final int btn_logout=0x7f020005;
        public static final int btn_minus=0x7f020006;
        public static final int btn_ordermanage=0x7f020007;
        public static final int btn_parkingticket=0x7f020008;
        public static final int btn_point=0x7f020009;
        public static final int btn_productmanage=0x7f02000a;
        public static final int btn_scan=0x7f02000b;
        public static final int ic_launcher=0x7f02000c;
        public static final int layout_background=0x7f02000d;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f090000;
        public static final int btn_Adv=0x7f090013;
        public static final int btn_Login=0x7f09000c;
        public static final int btn_Logout=0x7f090016;
        public static final int btn_More=0x7f090015;
        public static final int btn_Point=0x7f090011;
        public static final int btn_ScanQR=0x7f09001a;
        public static final int btn_Ticket=0x7f090012;
        public static final int button1=0x7f090017;
        public static final int button2=0x7f090018;
        public static final int edit_Price=0x7f090022;
        public static final int edit_TicketDay=0x7f090025;
        public static final int edit_UserID=0x7f090008;
        public static final int edit_UserPwd=0x7f09000a;
        public static final int imageButton1=0x7f09001e;
        public static final int imageButton2=0x7f090004;
        public static final int list_Discount=0x7f090019;
        public static final int list_Point=0x7f09001f;
        public static final int list_ScanRecord=0x7f090002;
        public static final int list_Ticket=0x7f09001b;
        public static final int tableRow1=0x7f090001;
        public static final int tableRow10=0x7f09000f;
        public static final int tableRow11=0x7f090007;
        public static final int tableRow12=0x7f090009;
        public static final int tableRow2=0x7f090003;
        public static final int tableRow3=0x7f090005;
        public static final int tableRow4=0x7f09000d;
        public static final int tableRow5=0x7f09000e;
        public static final int tableRow6=0x7f09000b;
        public static final int tableRow7=0x7f090014;
        public static final int textView1=0x7f090006;
        public static final int textView2=0x7f090023;
        public static final int txt_Location=0x7f09001d;
        public static final int txt_Point=0x7f090020;
        public static final int txt_PointDetail=0x7f090021;
        public static final int txt_PriceToPoint=0x7f090024;
        public static final int txt_ShopName=0x7f090010;
        public static final int txt_TicketDay=0x7f09001c;
    }
    public static final class layout {
        public static final int act_coupon=0x7f030000;
        public static final int act_loading=0x7f030001;
        public static final int act_login=0x7f030002;
        public static final int act_main=0x7f030003;
        public static final int act_more=0x7f030004;
        public static final int act_parking_discount=0x7f030005;
        public static final int act_parking_ticket=0x7f030006;
        public static final int act_point=0x7f030007;
        public static final int input_point=0x7f030008;
        public static final int input_ticket=0x7f030009;
        public static final int style_btn_mainmenu=0x7f03000a;
        public static final int style_btn_nostroke=0x7f03000b;
        public static final int style_edittext=0x7f03000c;
    }
    public static final class menu {
        public static final int act_point=0x7f080000;
    }
    public static final class string {
        public static final int action_settings=0x7f06001b;
        public static final int already_registered=0x7f060006;
        public static final int app_name=0x7f060000;
        public static final int error_config=0x7f060005;
        public static final int gcm_deleted=0x7f06000c;
        public static final int gcm_error=0x7f06000a;
        public static final int gcm_message=0x7f060009;
        public static final int gcm_recoverable_error=0x7f06000b;
        public static final int gcm_registered=0x7f060007;
        public static final int gcm_unregistered=0x7f060008;
        public static final int hello_world=0x7f060001;
        public static final int menu_settings=0x7f060016;
        public static final int options_clear=0x7f060014;
        public static final int options_exit=0x7f060015;
        public static final int options_register=0x7f060012;
        public static final int options_unregister=0x7f060013;
        public static final int server_register_error=0x7f060010;
        public static final int server_registered=0x7f06000e;
        public static final int server_registering=0x7f06000d;
        public static final int server_unregister_error=0x7f060011;
        public static final int server_unregistered=0x7f06000f;
        public static final int title_activity_act_coupon=0x7f060018;
        public static final int title_activity_act_loading=0x7f060003;
        public static final int title_activity_act_main=0x7f060004;
        public static final int title_activity_act_more=0x7f06001c;
        public static final int title_activity_act_parking_discount=0x7f060017;
        public static final int title_activity_act_parking_ticket=0x7f060019;
        public static final int title_activity_act_point=0x7f06001a;
        public static final int url_market=0x7f060002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        /** Application theme. */
        public static final int AppTheme=0x7f070001;
    }
}
