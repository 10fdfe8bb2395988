package zz.host.lib;

public final class R {
    public static final class attr {
        public static int click_remove_id = 0x7f01001e;
        public static int collapsed_height = 0x7f01000e;
        public static int drag_enabled = 0x7f010018;
        public static int drag_handle_id = 0x7f01001c;
        public static int drag_scroll_start = 0x7f01000f;
        public static int drag_start_mode = 0x7f01001b;
        public static int drop_animation_duration = 0x7f010017;
        public static int fling_handle_id = 0x7f01001d;
        public static int float_alpha = 0x7f010014;
        public static int float_background_color = 0x7f010011;
        public static int max_drag_scroll_speed = 0x7f010010;
        public static int remove_mode = 0x7f010012;
        public static int remove_animation_duration = 0x7f010016;
        public static int remove_enabled = 0x7f01001a;
        public static int sort_enabled = 0x7f010019;
        public static int slide_shuffle_speed = 0x7f010015;
        public static int track_drag_sort = 0x7f010013;
        public static int use_default_controller = 0x7f01001f;
    }

    public static final class drawable {
        public static int icon = 0x7f02007b;
        public static int l_z_horizontal_list_view_with_bar_1_left = 0x7f02007c;
        public static int l_z_horizontal_list_view_with_bar_1_left_normal = 0x7f02007d;
        public static int l_z_horizontal_list_view_with_bar_1_right = 0x7f02007e;
        public static int l_z_horizontal_list_view_with_bar_1_right_normal = 0x7f02007f;
    }

    public static final class id {
        public static int clickRemove = 0x7f0b0012;
        public static int flingRemove = 0x7f0b0013;
        public static int left = 0x7f0b000e;
        public static int list = 0x7f0b002a;
        public static int onDown = 0x7f0b0014;
        public static int onLongPress = 0x7f0b0015;
        public static int onMove = 0x7f0b0016;
        public static int right = 0x7f0b000f;
    }

    public static final class layout {
        public static int z_horizontal_list_view_with_bar_1 = 0x7f030003;
    }

    public static final class styleable {
        public static final int[] DragSortListView = {
            0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011,
            0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015,
            0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019,
            0x7f01001a, 0x7f01001b, 0x7f01001c, 0x7f01001d,
            0x7f01001e, 0x7f01001f
        };
        public static int DragSortListView_collapsed_height = 0;
        public static int DragSortListView_drag_scroll_start = 1;
        public static int DragSortListView_max_drag_scroll_speed = 2;
        public static int DragSortListView_float_background_color = 3;
        public static int DragSortListView_remove_mode = 4;
        public static int DragSortListView_track_drag_sort = 5;
        public static int DragSortListView_float_alpha = 6;
        public static int DragSortListView_slide_shuffle_speed = 7;
        public static int DragSortListView_remove_animation_duration = 8;
        public static int DragSortListView_drop_animation_duration = 9;
        public static int DragSortListView_drag_enabled = 10;
        public static int DragSortListView_drag_handle_id = 14;
        public static int DragSortListView_fling_handle_id = 15;
        public static int DragSortListView_click_remove_id = 16;
        public static int DragSortListView_use_default_controller = 17;
        public static int DragSortListView_drag_start_mode = 13;
        public static int DragSortListView_remove_enabled = 12;
        public static int DragSortListView_sort_enabled = 11;
    }
}
