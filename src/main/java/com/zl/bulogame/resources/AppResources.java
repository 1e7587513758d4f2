/*
 * Declares a fixed set of named int constants as public static final fields of the nested Drawable
 * class; there are no methods and no mutable state, so code elsewhere only reads a field by name
 * and passes the number on.
 */
package com.zl.bulogame.resources;

/**
 * AppResources holds no fields of its own and only groups the nested class. Being final, it cannot
 * be subclassed. With no declared constructor, Java gives it an implicit public no-argument one,
 * though nothing here needs an instance.
 */
public final class AppResources
{
    /**
     * Drawable is a static nested class, so its fields are reached as AppResources.Drawable.name
     * without any AppResources object. Every field here is a static final int with a literal
     * initializer, which makes it a compile-time constant. javac copies the number into each class
     * that reads it, so a changed value below only reaches callers after they are recompiled as
     * well. The same rule lets these fields serve as case labels in a switch.
     */
    public static final class Drawable
    {
        /**
         * This is the lowest value in the class. In decimal, 0x7f020000 is 2130706432 + 131072 =
         * 2130837504, which is what a log printing the int in base ten will show. Every value here
         * begins with 0x7f02, so all of them stay below Integer.MAX_VALUE and are positive ints
         * with no sign overflow.
         */
        public static final int actionbar_background = 0x7f020000;
        /**
         * From here, the values rise by one per line in name order, except for nine fields whose
         * values sit above the rest. Giving a new field a value another field already holds would
         * make two names resolve to the same number, and code comparing values could no longer
         * tell them apart.
         */
        public static final int activity_bg = 0x7f020001;
        public static final int advert_hint_bg = 0x7f020002;
        public static final int advert_indicator_selected = 0x7f020003;
        public static final int advert_indicator_unselected = 0x7f020004;
        public static final int alert_list_bg = 0x7f020005;
        public static final int alert_list_transparent_bg = 0x7f020006;
        public static final int android_logo = 0x7f020007;
        public static final int as_collect = 0x7f020008;
        public static final int as_frame_button_normal = 0x7f020009;
        public static final int as_reply = 0x7f02000a;
        public static final int as_reportstop = 0x7f02000b;
        public static final int as_share = 0x7f02000c;
        public static final int bg_btn = 0x7f02000d;
        /**
         * This name and the next two share a stem and differ only in suffix. Each has its own
         * value (0x7f02000e, 0x7f02000f, 0x7f020010), so a caller must name the exact field it
         * means; one cannot be derived from another by name.
         */
        public static final int bg_camera_flashlight = 0x7f02000e;
        public static final int bg_camera_flashlight_highlighted = 0x7f02000f;
        public static final int bg_camera_flashlight_selector = 0x7f020010;
        public static final int bg_content = 0x7f020011;
        public static final int bg_delwords = 0x7f020012;
        public static final int bg_delwords_nor = 0x7f020013;
        public static final int bg_delwords_sel = 0x7f020014;
        public static final int bg_discuz_head = 0x7f020015;
        public static final int bg_discuz_label = 0x7f020016;
        public static final int bg_left_purple_normal = 0x7f020017;
        public static final int bg_left_purple_press = 0x7f020018;
        public static final int bg_look_landlord = 0x7f020019;
        public static final int bg_net_warn_normal = 0x7f02001a;
        public static final int bg_net_warn_pressed = 0x7f02001b;
        public static final int bg_net_warn_selector = 0x7f02001c;
        public static final int bg_post_topic_normal = 0x7f02001d;
        public static final int bg_post_topic_press = 0x7f02001e;
        public static final int bg_post_topic_selector = 0x7f02001f;
        public static final int bg_praise = 0x7f020020;
        public static final int bg_prop_item_normal = 0x7f020021;
        public static final int bg_prop_texture_normal = 0x7f020022;
        public static final int bg_prop_texture_press = 0x7f020023;
        public static final int bg_qq_login = 0x7f020024;
        public static final int bg_qq_login_normal = 0x7f020025;
        public static final int bg_qq_login_press = 0x7f020026;
        public static final int bg_qq_login_selector = 0x7f020027;
        public static final int bg_qq_login_side_normal = 0x7f020028;
        public static final int bg_qq_login_side_press = 0x7f020029;
        public static final int bg_qq_login_side_selector = 0x7f02002a;
        public static final int bg_register_camera = 0x7f02002b;
        public static final int bg_register_dialog = 0x7f02002c;
        public static final int bg_register_dialog_cho = 0x7f02002d;
        public static final int bg_share_menu = 0x7f02002e;
        public static final int bg_subscribe = 0x7f02002f;
        public static final int bg_title = 0x7f020030;
        public static final int bg_title_bar = 0x7f020031;
        public static final int bg_title_bar_shadow = 0x7f020032;
        public static final int bg_toolbar = 0x7f020033;
        public static final int bg_topic = 0x7f020034;
        public static final int bg_topic_title = 0x7f020035;
        public static final int bg_user_info_famale = 0x7f020036;
        public static final int bg_user_info_male = 0x7f020037;
        public static final int bg_user_info_male2 = 0x7f020038;
        public static final int bg_voice_detail_normal = 0x7f020039;
        public static final int bg_voice_detail_press = 0x7f02003a;
        public static final int bg_voice_detail_selector = 0x7f02003b;
        public static final int bg_voice_panel = 0x7f02003c;
        /**
         * blue breaks the numeric run with 0x7f020228, which is above unfollow_enable (0x7f020226,
         * the last of the main run). Its neighbours bg_voice_panel and btn_alert_cancel_normal
         * hold 0x7f02003c and 0x7f02003d. Code that assumes alphabetical name order matches
         * numeric order goes wrong here and at the other eight out-of-run fields.
         */
        public static final int blue = 0x7f020228;
        public static final int btn_alert_cancel_normal = 0x7f02003d;
        public static final int btn_alert_cancel_press = 0x7f02003e;
        public static final int btn_alert_cancel_selector = 0x7f02003f;
        public static final int btn_alert_ok_normal = 0x7f020040;
        public static final int btn_alert_ok_press = 0x7f020041;
        public static final int btn_alert_ok_selector = 0x7f020042;
        public static final int btn_congratulation_ok_normal = 0x7f020043;
        public static final int btn_congratulation_ok_press = 0x7f020044;
        public static final int btn_congratulation_ok_selector = 0x7f020045;
        public static final int btn_default_face_selector = 0x7f020046;
        public static final int btn_del_img_normal = 0x7f020047;
        public static final int btn_del_img_press = 0x7f020048;
        public static final int btn_del_img_selector = 0x7f020049;
        public static final int btn_function1_normal = 0x7f02004a;
        public static final int btn_function1_pressed = 0x7f02004b;
        public static final int btn_function1_selector = 0x7f02004c;
        public static final int btn_function2_normal = 0x7f02004d;
        public static final int btn_function2_press = 0x7f02004e;
        public static final int btn_function2_selector = 0x7f02004f;
        public static final int btn_hide_share_normal = 0x7f020050;
        public static final int btn_hide_share_pressed = 0x7f020051;
        public static final int btn_hide_share_selector = 0x7f020052;
        /**
         * btn_prop_buying_normal and btn_prop_buying_press have no _selector field with the same
         * stem, unlike the triples around them. The next field, btn_right_purple_selector, has no
         * _normal or _press partner, so no field name can be assumed to exist just because a
         * matching one does.
         */
        public static final int btn_prop_buying_normal = 0x7f020053;
        public static final int btn_prop_buying_press = 0x7f020054;
        public static final int btn_right_purple_selector = 0x7f020055;
        public static final int btn_style_alert_dialog_button_normal = 0x7f020056;
        public static final int btn_style_alert_dialog_button_pressed = 0x7f020057;
        public static final int btn_style_alert_dialog_cancel_normal = 0x7f020058;
        public static final int btn_voice_record_normal = 0x7f020059;
        public static final int btn_voice_record_pressed = 0x7f02005a;
        public static final int camera_crop_height = 0x7f02005b;
        public static final int camera_crop_width = 0x7f02005c;
        public static final int chat_btn_send_selector = 0x7f02005d;
        public static final int chat_timebar = 0x7f02005e;
        public static final int circle_normal = 0x7f02005f;
        public static final int circle_select = 0x7f020060;
        public static final int close_normal = 0x7f020061;
        public static final int close_press = 0x7f020062;
        public static final int close_selector = 0x7f020063;
        public static final int collect_normal = 0x7f020064;
        public static final int collect_press = 0x7f020065;
        public static final int collect_selector = 0x7f020066;
        public static final int common_list_item_selector = 0x7f020067;
        public static final int default_face_normal = 0x7f020068;
        public static final int default_face_press = 0x7f020069;
        public static final int default_head_background = 0x7f02006a;
        public static final int default_picture_bg = 0x7f02006b;
        public static final int del_pic = 0x7f02006c;
        public static final int dialog_bg = 0x7f02006d;
        public static final int divider_horizontal_black = 0x7f02006e;
        public static final int divider_horizontal_white = 0x7f02006f;
        public static final int download_continue = 0x7f020070;
        public static final int download_item_selector = 0x7f020071;
        public static final int download_pause = 0x7f020072;
        public static final int download_progressbar_style = 0x7f020073;
        public static final int drawable_rect_round = 0x7f020074;
        public static final int dynamic_item_bg_press = 0x7f020075;
        public static final int dynamic_item_selector = 0x7f020076;
        public static final int dynamic_time_bar = 0x7f020077;
        /**
         * The run of ef-prefixed names starts here at 0x7f020078 and ends at ef0538ef with
         * 0x7f020134. That is 189 fields over 0x134 - 0x78 + 1 = 189 values, so the values stay
         * consecutive even where the digits in the names skip. The digits therefore cannot be
         * turned into a value by arithmetic: ef0048ef is 0x7f0200a6, one above ef0045ef, not
         * three.
         */
        public static final int ef0000ef = 0x7f020078;
        public static final int ef0001ef = 0x7f020079;
        public static final int ef0002ef = 0x7f02007a;
        public static final int ef0003ef = 0x7f02007b;
        public static final int ef0004ef = 0x7f02007c;
        public static final int ef0005ef = 0x7f02007d;
        public static final int ef0006ef = 0x7f02007e;
        public static final int ef0007ef = 0x7f02007f;
        public static final int ef0008ef = 0x7f020080;
        public static final int ef0009ef = 0x7f020081;
        public static final int ef0010ef = 0x7f020082;
        public static final int ef0011ef = 0x7f020083;
        public static final int ef0012ef = 0x7f020084;
        public static final int ef0013ef = 0x7f020085;
        public static final int ef0014ef = 0x7f020086;
        public static final int ef0015ef = 0x7f020087;
        public static final int ef0016ef = 0x7f020088;
        public static final int ef0017ef = 0x7f020089;
        public static final int ef0018ef = 0x7f02008a;
        public static final int ef0019ef = 0x7f02008b;
        public static final int ef0020ef = 0x7f02008c;
        public static final int ef0021ef = 0x7f02008d;
        public static final int ef0022ef = 0x7f02008e;
        public static final int ef0023ef = 0x7f02008f;
        public static final int ef0024ef = 0x7f020090;
        public static final int ef0025ef = 0x7f020091;
        public static final int ef0026ef = 0x7f020092;
        public static final int ef0027ef = 0x7f020093;
        public static final int ef0028ef = 0x7f020094;
        public static final int ef0029ef = 0x7f020095;
        public static final int ef0030ef = 0x7f020096;
        public static final int ef0031ef = 0x7f020097;
        public static final int ef0032ef = 0x7f020098;
        public static final int ef0033ef = 0x7f020099;
        public static final int ef0034ef = 0x7f02009a;
        public static final int ef0035ef = 0x7f02009b;
        public static final int ef0036ef = 0x7f02009c;
        public static final int ef0037ef = 0x7f02009d;
        public static final int ef0038ef = 0x7f02009e;
        public static final int ef0039ef = 0x7f02009f;
        public static final int ef0040ef = 0x7f0200a0;
        public static final int ef0041ef = 0x7f0200a1;
        public static final int ef0042ef = 0x7f0200a2;
        public static final int ef0043ef = 0x7f0200a3;
        public static final int ef0044ef = 0x7f0200a4;
        public static final int ef0045ef = 0x7f0200a5;
        /**
         * Names jump from ef0045ef to ef0048ef while the value only moves from 0x7f0200a5 to
         * 0x7f0200a6. There is no field named ef0046ef or ef0047ef, so code reading either name
         * does not compile.
         */
        public static final int ef0048ef = 0x7f0200a6;
        public static final int ef0049ef = 0x7f0200a7;
        public static final int ef0050ef = 0x7f0200a8;
        public static final int ef0053ef = 0x7f0200a9;
        public static final int ef0054ef = 0x7f0200aa;
        public static final int ef0055ef = 0x7f0200ab;
        public static final int ef0056ef = 0x7f0200ac;
        public static final int ef0057ef = 0x7f0200ad;
        public static final int ef0058ef = 0x7f0200ae;
        public static final int ef0059ef = 0x7f0200af;
        public static final int ef0060ef = 0x7f0200b0;
        public static final int ef0061ef = 0x7f0200b1;
        public static final int ef0062ef = 0x7f0200b2;
        public static final int ef0063ef = 0x7f0200b3;
        public static final int ef0064ef = 0x7f0200b4;
        public static final int ef0065ef = 0x7f0200b5;
        public static final int ef0066ef = 0x7f0200b6;
        public static final int ef0067ef = 0x7f0200b7;
        public static final int ef0068ef = 0x7f0200b8;
        public static final int ef0069ef = 0x7f0200b9;
        public static final int ef0070ef = 0x7f0200ba;
        public static final int ef0071ef = 0x7f0200bb;
        public static final int ef0072ef = 0x7f0200bc;
        public static final int ef0073ef = 0x7f0200bd;
        public static final int ef0074ef = 0x7f0200be;
        public static final int ef0075ef = 0x7f0200bf;
        public static final int ef0076ef = 0x7f0200c0;
        public static final int ef0077ef = 0x7f0200c1;
        public static final int ef0078ef = 0x7f0200c2;
        public static final int ef0079ef = 0x7f0200c3;
        public static final int ef0080ef = 0x7f0200c4;
        public static final int ef0081ef = 0x7f0200c5;
        public static final int ef0082ef = 0x7f0200c6;
        public static final int ef0083ef = 0x7f0200c7;
        public static final int ef0084ef = 0x7f0200c8;
        public static final int ef0085ef = 0x7f0200c9;
        public static final int ef0086ef = 0x7f0200ca;
        public static final int ef0087ef = 0x7f0200cb;
        public static final int ef0088ef = 0x7f0200cc;
        public static final int ef0089ef = 0x7f0200cd;
        public static final int ef0090ef = 0x7f0200ce;
        public static final int ef0091ef = 0x7f0200cf;
        public static final int ef0092ef = 0x7f0200d0;
        public static final int ef0093ef = 0x7f0200d1;
        public static final int ef0094ef = 0x7f0200d2;
        public static final int ef0095ef = 0x7f0200d3;
        public static final int ef0096ef = 0x7f0200d4;
        public static final int ef0097ef = 0x7f0200d5;
        public static final int ef0098ef = 0x7f0200d6;
        public static final int ef0099ef = 0x7f0200d7;
        public static final int ef0100ef = 0x7f0200d8;
        public static final int ef0101ef = 0x7f0200d9;
        public static final int ef0102ef = 0x7f0200da;
        public static final int ef0103ef = 0x7f0200db;
        public static final int ef0104ef = 0x7f0200dc;
        public static final int ef0105ef = 0x7f0200dd;
        public static final int ef0106ef = 0x7f0200de;
        public static final int ef0107ef = 0x7f0200df;
        public static final int ef0108ef = 0x7f0200e0;
        /**
         * The names jump again, from ef0108ef to ef0193ef, while the value rises by one to
         * 0x7f0200e1. No fields exist for the numbers in between.
         */
        public static final int ef0193ef = 0x7f0200e1;
        public static final int ef0194ef = 0x7f0200e2;
        public static final int ef0195ef = 0x7f0200e3;
        public static final int ef0196ef = 0x7f0200e4;
        public static final int ef0197ef = 0x7f0200e5;
        public static final int ef0198ef = 0x7f0200e6;
        public static final int ef0199ef = 0x7f0200e7;
        public static final int ef0200ef = 0x7f0200e8;
        public static final int ef0201ef = 0x7f0200e9;
        public static final int ef0202ef = 0x7f0200ea;
        public static final int ef0203ef = 0x7f0200eb;
        public static final int ef0204ef = 0x7f0200ec;
        public static final int ef0205ef = 0x7f0200ed;
        public static final int ef0206ef = 0x7f0200ee;
        public static final int ef0207ef = 0x7f0200ef;
        public static final int ef0208ef = 0x7f0200f0;
        public static final int ef0209ef = 0x7f0200f1;
        public static final int ef0210ef = 0x7f0200f2;
        public static final int ef0211ef = 0x7f0200f3;
        /**
         * Names skip from ef0211ef to ef0467ef, and ef0468ef is also absent in this stretch, while
         * the value climbs by one to 0x7f0200f4.
         */
        public static final int ef0467ef = 0x7f0200f4;
        public static final int ef0469ef = 0x7f0200f5;
        public static final int ef0470ef = 0x7f0200f6;
        public static final int ef0471ef = 0x7f0200f7;
        public static final int ef0472ef = 0x7f0200f8;
        public static final int ef0473ef = 0x7f0200f9;
        public static final int ef0474ef = 0x7f0200fa;
        public static final int ef0475ef = 0x7f0200fb;
        public static final int ef0476ef = 0x7f0200fc;
        public static final int ef0477ef = 0x7f0200fd;
        public static final int ef0478ef = 0x7f0200fe;
        public static final int ef0479ef = 0x7f0200ff;
        public static final int ef0480ef = 0x7f020100;
        public static final int ef0481ef = 0x7f020101;
        public static final int ef0482ef = 0x7f020102;
        public static final int ef0483ef = 0x7f020103;
        public static final int ef0484ef = 0x7f020104;
        public static final int ef0485ef = 0x7f020105;
        public static final int ef0486ef = 0x7f020106;
        public static final int ef0487ef = 0x7f020107;
        public static final int ef0488ef = 0x7f020108;
        public static final int ef0489ef = 0x7f020109;
        public static final int ef0490ef = 0x7f02010a;
        public static final int ef0491ef = 0x7f02010b;
        public static final int ef0492ef = 0x7f02010c;
        public static final int ef0493ef = 0x7f02010d;
        public static final int ef0494ef = 0x7f02010e;
        public static final int ef0495ef = 0x7f02010f;
        public static final int ef0496ef = 0x7f020110;
        public static final int ef0497ef = 0x7f020111;
        public static final int ef0498ef = 0x7f020112;
        public static final int ef0499ef = 0x7f020113;
        public static final int ef0500ef = 0x7f020114;
        public static final int ef0501ef = 0x7f020115;
        public static final int ef0502ef = 0x7f020116;
        public static final int ef0503ef = 0x7f020117;
        public static final int ef0504ef = 0x7f020118;
        public static final int ef0505ef = 0x7f020119;
        public static final int ef0506ef = 0x7f02011a;
        /**
         * ef0507ef is absent between ef0506ef (0x7f02011a) and this field (0x7f02011b).
         */
        public static final int ef0508ef = 0x7f02011b;
        public static final int ef0509ef = 0x7f02011c;
        public static final int ef0510ef = 0x7f02011d;
        public static final int ef0511ef = 0x7f02011e;
        /**
         * ef0512ef through ef0515ef are absent, yet the value moves up by just one, to 0x7f02011f.
         */
        public static final int ef0516ef = 0x7f02011f;
        public static final int ef0517ef = 0x7f020120;
        public static final int ef0518ef = 0x7f020121;
        public static final int ef0519ef = 0x7f020122;
        public static final int ef0520ef = 0x7f020123;
        public static final int ef0521ef = 0x7f020124;
        public static final int ef0522ef = 0x7f020125;
        public static final int ef0523ef = 0x7f020126;
        public static final int ef0524ef = 0x7f020127;
        public static final int ef0525ef = 0x7f020128;
        public static final int ef0526ef = 0x7f020129;
        public static final int ef0527ef = 0x7f02012a;
        public static final int ef0528ef = 0x7f02012b;
        public static final int ef0529ef = 0x7f02012c;
        /**
         * ef0530ef is absent, and this field takes 0x7f02012d right after ef0529ef's 0x7f02012c.
         */
        public static final int ef0531ef = 0x7f02012d;
        public static final int ef0532ef = 0x7f02012e;
        public static final int ef0533ef = 0x7f02012f;
        public static final int ef0534ef = 0x7f020130;
        public static final int ef0535ef = 0x7f020131;
        public static final int ef0536ef = 0x7f020132;
        public static final int ef0537ef = 0x7f020133;
        /**
         * This is the last of the ef-prefixed run. The next field, emoji_background, continues the
         * sequence at 0x7f020135.
         */
        public static final int ef0538ef = 0x7f020134;
        public static final int emoji_background = 0x7f020135;
        public static final int emoji_category_background = 0x7f020136;
        public static final int emoji_delete_normal = 0x7f020137;
        public static final int emoji_delete_select = 0x7f020138;
        public static final int emoji_delete_selector = 0x7f020139;
        public static final int face_frame = 0x7f02013a;
        public static final int flag_jing = 0x7f02013b;
        public static final int flag_picture = 0x7f02013c;
        public static final int flag_top = 0x7f02013d;
        public static final int floor_indicator_female = 0x7f02013e;
        public static final int floor_indicator_male = 0x7f02013f;
        public static final int game_discuz_item_selector = 0x7f020140;
        public static final int game_discuz_list_item_bg = 0x7f020141;
        public static final int game_discuz_list_item_bg_press = 0x7f020142;
        public static final int game_top_background = 0x7f020143;
        public static final int game_top_item_background = 0x7f020144;
        /**
         * gray is one of the nine fields outside the main run and holds 0x7f02022d. Its neighbours
         * game_top_item_background and head_arrow hold 0x7f020144 and 0x7f020145.
         */
        public static final int gray = 0x7f02022d;
        /**
         * green holds 0x7f020229, so although it follows gray by name, it is four below gray by
         * value.
         */
        public static final int green = 0x7f020229;
        public static final int head_arrow = 0x7f020145;
        public static final int horizontal_bar = 0x7f020146;
        public static final int ic_camera = 0x7f020147;
        public static final int ic_camera_pressed = 0x7f020148;
        public static final int ic_camera_selector = 0x7f020149;
        public static final int ic_close_voice_panel_normal = 0x7f02014a;
        public static final int ic_close_voice_panel_press = 0x7f02014b;
        public static final int ic_close_voice_panel_selector = 0x7f02014c;
        public static final int ic_delete_voice_normal = 0x7f02014d;
        public static final int ic_delete_voice_press = 0x7f02014e;
        public static final int ic_delete_voice_selector = 0x7f02014f;
        public static final int ic_discuz_change_normal = 0x7f020150;
        public static final int ic_discuz_change_press = 0x7f020151;
        public static final int ic_discuz_change_selector = 0x7f020152;
        public static final int ic_discuz_checked = 0x7f020153;
        public static final int ic_discuz_label_normal = 0x7f020154;
        public static final int ic_discuz_label_press = 0x7f020155;
        public static final int ic_dynamic_label_normal = 0x7f020156;
        public static final int ic_dynamic_label_press = 0x7f020157;
        public static final int ic_emotion = 0x7f020158;
        public static final int ic_emotion_pressed = 0x7f020159;
        public static final int ic_emotion_selector = 0x7f02015a;
        public static final int ic_flag_audio = 0x7f02015b;
        public static final int ic_flag_award = 0x7f02015c;
        public static final int ic_flag_vote = 0x7f02015d;
        public static final int ic_gender_female_selected = 0x7f02015e;
        public static final int ic_gender_male_selected = 0x7f02015f;
        public static final int ic_gender_unselected = 0x7f020160;
        public static final int ic_horn_normal = 0x7f020161;
        public static final int ic_horn_press = 0x7f020162;
        public static final int ic_horn_selector = 0x7f020163;
        public static final int ic_keyboard = 0x7f020164;
        public static final int ic_keyboard_pressed = 0x7f020165;
        public static final int ic_keyboard_selector = 0x7f020166;
        public static final int ic_launcher = 0x7f020167;
        public static final int ic_level_name_1 = 0x7f020168;
        public static final int ic_loading_logo = 0x7f020169;
        public static final int ic_look_landlord_arrow_normal = 0x7f02016a;
        public static final int ic_look_landlord_arrow_press = 0x7f02016b;
        public static final int ic_look_landlord_arrow_selector = 0x7f02016c;
        public static final int ic_lord_reply_normal = 0x7f02016d;
        public static final int ic_lord_reply_press = 0x7f02016e;
        public static final int ic_lord_reply_selector = 0x7f02016f;
        public static final int ic_mall_tadpole_bubble = 0x7f020170;
        public static final int ic_mike = 0x7f020171;
        public static final int ic_mike_pressed = 0x7f020172;
        public static final int ic_mike_selector = 0x7f020173;
        public static final int ic_mike_small = 0x7f020174;
        public static final int ic_more_normal = 0x7f020175;
        public static final int ic_more_press = 0x7f020176;
        public static final int ic_more_selector = 0x7f020177;
        public static final int ic_net_warn = 0x7f020178;
        public static final int ic_new_chat_room_msg = 0x7f020179;
        public static final int ic_picture = 0x7f02017a;
        public static final int ic_picture_pressed = 0x7f02017b;
        public static final int ic_picture_selector = 0x7f02017c;
        public static final int ic_post_topic = 0x7f02017d;
        public static final int ic_register_camera_normal = 0x7f02017e;
        public static final int ic_register_camera_press = 0x7f02017f;
        public static final int ic_register_camera_selector = 0x7f020180;
        public static final int ic_share_logo = 0x7f020181;
        public static final int ic_sms_notification = 0x7f020182;
        public static final int ic_sub_reply_normal = 0x7f020183;
        public static final int ic_sub_reply_press = 0x7f020184;
        public static final int ic_sub_reply_selector = 0x7f020185;
        public static final int ic_topic_pin = 0x7f020186;
        public static final int ic_trashcan = 0x7f020187;
        public static final int ic_user_famale = 0x7f020188;
        public static final int ic_user_male = 0x7f020189;
        public static final int ic_voice_playback = 0x7f02018a;
        /**
         * ic_voice_playback_001 to _008 take the eight consecutive values 0x7f02018b to
         * 0x7f020192. For n from 1 to 8, the field with suffix n equals ic_voice_playback_001 + (n
         * - 1); for n = 5 that is 0x7f02018b + 4 = 0x7f02018f, matching ic_voice_playback_005. The
         * formula holds only while this block keeps its order, and ic_voice_playback itself sits
         * one below, at 0x7f02018a.
         */
        public static final int ic_voice_playback_001 = 0x7f02018b;
        public static final int ic_voice_playback_002 = 0x7f02018c;
        public static final int ic_voice_playback_003 = 0x7f02018d;
        public static final int ic_voice_playback_004 = 0x7f02018e;
        public static final int ic_voice_playback_005 = 0x7f02018f;
        public static final int ic_voice_playback_006 = 0x7f020190;
        public static final int ic_voice_playback_007 = 0x7f020191;
        public static final int ic_voice_playback_008 = 0x7f020192;
        public static final int ic_voice_playback_disable = 0x7f020193;
        public static final int ic_voice_playback_normal = 0x7f020194;
        public static final int ic_voice_playback_press = 0x7f020195;
        public static final int ic_voice_playback_selector = 0x7f020196;
        public static final int ic_voice_wave = 0x7f020197;
        public static final int ic_zan_normal = 0x7f020198;
        public static final int ic_zan_press = 0x7f020199;
        public static final int ic_zan_selector = 0x7f02019a;
        public static final int icon_32 = 0x7f02019b;
        public static final int icon_account = 0x7f02019c;
        public static final int icon_add_follow = 0x7f02019d;
        public static final int icon_age = 0x7f02019e;
        public static final int icon_btn_list_bg = 0x7f02019f;
        public static final int icon_delwords = 0x7f0201a0;
        public static final int icon_email = 0x7f0201a1;
        public static final int icon_fans = 0x7f0201a2;
        public static final int icon_follow = 0x7f0201a3;
        public static final int icon_gender = 0x7f0201a4;
        public static final int icon_info = 0x7f0201a5;
        public static final int icon_load = 0x7f0201a6;
        public static final int icon_mail = 0x7f0201a7;
        public static final int icon_mail2 = 0x7f0201a8;
        public static final int icon_nickname = 0x7f0201a9;
        public static final int icon_password = 0x7f0201aa;
        public static final int icon_photo = 0x7f0201ab;
        public static final int icon_prize = 0x7f0201ac;
        public static final int icon_profile = 0x7f0201ad;
        public static final int icon_pwd2 = 0x7f0201ae;
        public static final int icon_pwd_again = 0x7f0201af;
        public static final int icon_pwd_again2 = 0x7f0201b0;
        public static final int icon_qq = 0x7f0201b1;
        public static final int icon_qq2 = 0x7f0201b2;
        public static final int icon_sms = 0x7f0201b3;
        public static final int icon_topic = 0x7f0201b4;
        public static final int icon_version = 0x7f0201b5;
        public static final int image_background = 0x7f0201b6;
        public static final int indicator_autocrop = 0x7f0201b7;
        public static final int inner_icon_cyclebtn_normal = 0x7f0201b8;
        public static final int inner_icon_cyclebtn_press = 0x7f0201b9;
        public static final int inner_icon_cyclebtn_selector = 0x7f0201ba;
        public static final int install = 0x7f0201bb;
        public static final int invitation_bg_gray = 0x7f0201bc;
        public static final int invitation_bg_white = 0x7f0201bd;
        public static final int invitation_picture_frame = 0x7f0201be;
        public static final int iphone_logo = 0x7f0201bf;
        public static final int layout_account_item_selector = 0x7f0201c0;
        public static final int layout_item1_selector = 0x7f0201c1;
        public static final int layout_item2_selector = 0x7f0201c2;
        public static final int layout_item3_selector = 0x7f0201c3;
        public static final int layout_item_selector = 0x7f0201c4;
        /**
         * list_item_press_bg holds 0x7f02022c, outside the main run, while list_null next to it
         * holds 0x7f0201c5.
         */
        public static final int list_item_press_bg = 0x7f02022c;
        public static final int list_null = 0x7f0201c5;
        public static final int listview_item_divider = 0x7f0201c6;
        public static final int listview_loading_progress = 0x7f0201c7;
        public static final int loading_by_click_bg = 0x7f0201c8;
        public static final int loading_data = 0x7f0201c9;
        public static final int loading_rotate = 0x7f0201ca;
        public static final int login_item_bg = 0x7f0201cb;
        public static final int login_item_bg_gray = 0x7f0201cc;
        public static final int login_top_logo_color = 0x7f0201cd;
        public static final int main_tab_bg = 0x7f0201ce;
        public static final int main_tab_bg_indicator = 0x7f0201cf;
        public static final int main_tab_discuz_indicator = 0x7f0201d0;
        public static final int main_tab_dynamic_indicator = 0x7f0201d1;
        public static final int main_tab_more_indicator = 0x7f0201d2;
        public static final int main_tab_nearby_indicator = 0x7f0201d3;
        public static final int menu_bg_selected = 0x7f0201d4;
        public static final int menu_discuz_normal = 0x7f0201d5;
        public static final int menu_discuz_selected = 0x7f0201d6;
        public static final int menu_dynamic_normal = 0x7f0201d7;
        public static final int menu_dynamic_selected = 0x7f0201d8;
        public static final int menu_more_normal = 0x7f0201d9;
        public static final int menu_more_selected = 0x7f0201da;
        public static final int menu_nearby_normal = 0x7f0201db;
        public static final int menu_nearby_selected = 0x7f0201dc;
        public static final int msg_emoji_line = 0x7f0201dd;
        public static final int msg_empty_logo = 0x7f0201de;
        public static final int msg_send_text_bg = 0x7f0201df;
        public static final int msg_state_fail_resend = 0x7f0201e0;
        public static final int msg_state_fail_resend_pressed = 0x7f0201e1;
        public static final int msg_state_fail_resend_selector = 0x7f0201e2;
        public static final int normal_btn = 0x7f0201e3;
        public static final int photo_add = 0x7f0201e4;
        public static final int photo_add_normal = 0x7f0201e5;
        public static final int photo_add_press = 0x7f0201e6;
        public static final int photo_add_selector = 0x7f0201e7;
        public static final int photo_background_normal = 0x7f0201e8;
        public static final int photo_background_press = 0x7f0201e9;
        public static final int photo_background_selector = 0x7f0201ea;
        public static final int photo_choice_bg = 0x7f0201eb;
        public static final int photo_frame = 0x7f0201ec;
        public static final int photo_wall_item_bg = 0x7f0201ed;
        public static final int picture_cancel_selector = 0x7f0201ee;
        public static final int picture_frame = 0x7f0201ef;
        public static final int picture_frame_steel = 0x7f0201f0;
        public static final int portrait_frame = 0x7f0201f1;
        public static final int portrait_goatee = 0x7f0201f2;
        public static final int portrait_goatee_rounded = 0x7f0201f3;
        public static final int portrait_lip = 0x7f0201f4;
        public static final int portrait_lip_rounded = 0x7f0201f5;
        public static final int profile_background = 0x7f0201f6;
        public static final int profile_banner = 0x7f0201f7;
        public static final int profile_bg_wall = 0x7f0201f8;
        public static final int profile_btn_default = 0x7f0201f9;
        public static final int profile_btn_edit = 0x7f0201fa;
        public static final int profile_btn_edit_press = 0x7f0201fb;
        public static final int profile_btn_edit_selector = 0x7f0201fc;
        public static final int profile_btn_follow = 0x7f0201fd;
        public static final int profile_btn_sms = 0x7f0201fe;
        public static final int profile_item_button = 0x7f0201ff;
        public static final int profile_photo_wall_infobg = 0x7f020200;
        public static final int profile_top_shadow = 0x7f020201;
        /**
         * red holds 0x7f020227, the first value after the main run ends at 0x7f020226. By value,
         * blue, green, yellow, transparent_background, list_item_press_bg, gray, white and
         * selector_transparent follow it in that order, up to 0x7f02022f.
         */
        public static final int red = 0x7f020227;
        public static final int refresh_failed = 0x7f020202;
        public static final int refresh_loading1_0 = 0x7f020203;
        public static final int refresh_success = 0x7f020204;
        public static final int reg_btn_finish_normal = 0x7f020205;
        public static final int reg_btn_finish_press = 0x7f020206;
        public static final int reg_btn_finish_selector = 0x7f020207;
        public static final int repeat_profile_background = 0x7f020208;
        public static final int replier_portrait_frame = 0x7f020209;
        public static final int right_arrow = 0x7f02020a;
        public static final int search_bar_bg = 0x7f02020b;
        /**
         * selector_transparent holds 0x7f02022f, the highest value in the class, which is
         * 2130837504 + 559 = 2130838063 in decimal.
         */
        public static final int selector_transparent = 0x7f02022f;
        public static final int setting_item_bg = 0x7f02020c;
        public static final int setting_item_enter = 0x7f02020d;
        public static final int shape_rect_bottom_round_selector = 0x7f02020e;
        public static final int shape_rect_round2_selector = 0x7f02020f;
        public static final int shape_rect_round_selector = 0x7f020210;
        public static final int shape_rect_top_round_selector = 0x7f020211;
        public static final int show_pic_background = 0x7f020212;
        public static final int sift_bar_bg = 0x7f020213;
        public static final int skin_aio_left_bubble_nor = 0x7f020214;
        public static final int skin_aio_left_bubble_pressed = 0x7f020215;
        public static final int skin_aio_left_bubble_selector = 0x7f020216;
        public static final int skin_aio_right_bubble_nor = 0x7f020217;
        public static final int skin_aio_right_bubble_pressed = 0x7f020218;
        public static final int skin_aio_right_bubble_selector = 0x7f020219;
        public static final int smail_normal = 0x7f02021a;
        public static final int smail_select = 0x7f02021b;
        public static final int sns_qq_icon = 0x7f02021c;
        public static final int sns_qqfriends_icon = 0x7f02021d;
        public static final int sns_qzone_icon = 0x7f02021e;
        public static final int sns_sina_icon = 0x7f02021f;
        public static final int sns_weixin_icon = 0x7f020220;
        public static final int sns_weixin_timeline_icon = 0x7f020221;
        public static final int splash_background = 0x7f020222;
        public static final int sub_reply_bg = 0x7f020223;
        public static final int topic_camera_frame = 0x7f020224;
        public static final int topic_divider2 = 0x7f020225;
        /**
         * transparent_background holds 0x7f02022b, outside the main run. By value it falls between
         * yellow (0x7f02022a) and list_item_press_bg (0x7f02022c).
         */
        public static final int transparent_background = 0x7f02022b;
        /**
         * unfollow_enable holds 0x7f020226, the last value of the main run. The run's 0x226 + 1 =
         * 551 fields fill 0x7f020000 to 0x7f020226, and the nine out-of-run fields bring the total
         * to 560.
         */
        public static final int unfollow_enable = 0x7f020226;
        /**
         * white holds 0x7f02022e, one below selector_transparent and outside the main run.
         */
        public static final int white = 0x7f02022e;
        /**
         * yellow holds 0x7f02022a. It ends the list by name but not by value, since four
         * out-of-run fields sit above it.
         */
        public static final int yellow = 0x7f02022a;
    }

}
