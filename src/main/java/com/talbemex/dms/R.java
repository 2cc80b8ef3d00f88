package com.talbemex.dms;

/**
 * This class holds some internal definitions of string resources and layouts
 */
public final class R {
    public static final class attr {
        public static final int aimingView = 0x7f030029;
        public static final int centerOffsetVertical = 0x7f030067;
        public static final int enableTapToFocus = 0x7f0300bf;
        public static final int imageOnly = 0x7f030100;
        public static final int showDetectRegion = 0x7f030163;
        public static final int showHelpPrompts = 0x7f030165;
        public static final int showSpinner = 0x7f030167;
        public static final int visualizerBelowHelp = 0x7f0301e0;
        public static final int visualizerLocation = 0x7f0301e1;
        public static final int visualizerType = 0x7f0301e2;
    }

    public static final class color {
        public static final int dis_spinner = 0x7f050055;
    }
    public static final class drawable {
        public static final int dis_mic = 0x7f07007d;
        public static final int dis_viz_circle = 0x7f07007e;
    }

    public static final class id {
        public static final int bottomLeft = 0x7f090027;
        public static final int bottomRight = 0x7f090028;
        public static final int help_textview = 0x7f09006d;
        public static final int microphone = 0x7f090099;
        public static final int none = 0x7f0900a4;
        public static final int topLeft = 0x7f090103;
        public static final int topRight = 0x7f090105;
        public static final int visualizer = 0x7f09011d;
        public static final int viz_circle = 0x7f09011e;
        public static final int viz_microphone = 0x7f09011f;
    }

    public static final class layout {
        public static final int help_prompts = 0x7f0c0037;
        public static final int visualizer_mic = 0x7f0c0063;
    }

    public static final class string {
        public static final int camera_kb_error = 0x7f0e002b;
        public static final int error_camera_text_already_open = 0x7f0e002f;
        public static final int error_camera_text_configuration_failed = 0x7f0e0030;
        public static final int error_camera_text_disconnected = 0x7f0e0031;
        public static final int error_camera_text_io_error = 0x7f0e0032;
        public static final int error_camera_text_no_camera = 0x7f0e0033;
        public static final int error_camera_text_permission_error = 0x7f0e0034;
        public static final int error_camera_text_unknown = 0x7f0e0035;
        public static final int error_camera_title_already_open = 0x7f0e0036;
        public static final int error_camera_title_configuration_failed = 0x7f0e0037;
        public static final int error_camera_title_disconnected = 0x7f0e0038;
        public static final int error_camera_title_general_error = 0x7f0e0039;
        public static final int error_camera_title_io_error = 0x7f0e003a;
        public static final int error_camera_title_no_camera = 0x7f0e003b;
        public static final int error_camera_title_permission_error = 0x7f0e003c;
        public static final int error_camera_title_unknown = 0x7f0e003d;
        public static final int error_dis_text_already_initialized = 0x7f0e003e;
        public static final int error_dis_text_camera_configuration_exception = 0x7f0e003f;
        public static final int error_dis_text_invalid_license = 0x7f0e0040;
        public static final int error_dis_text_no_camera = 0x7f0e0041;
        public static final int error_dis_text_resolve = 0x7f0e0042;
        public static final int error_dis_title_already_initialized = 0x7f0e0043;
        public static final int error_dis_title_audio = 0x7f0e0044;
        public static final int error_dis_title_camera_exception_configuration = 0x7f0e0045;
        public static final int error_dis_title_capture = 0x7f0e0046;
        public static final int error_dis_title_invalid_license = 0x7f0e0047;
        public static final int error_dis_title_no_camera = 0x7f0e0048;
        public static final int error_dis_title_reader = 0x7f0e0049;
        public static final int error_dis_title_resolve = 0x7f0e004a;
        public static final int error_dms_invalid_key = 0x7f0e004b;
        public static final int error_dms_reader_audio_unsupported_audio_config = 0x7f0e004c;
        public static final int error_dms_reader_image_alloc_failed = 0x7f0e004d;
        public static final int error_dms_reader_image_talbemex_required = 0x7f0e004e;
        public static final int error_dms_reader_image_unsupported_bitmap_format = 0x7f0e004f;
        public static final int error_dms_reader_image_unsupported_read_type = 0x7f0e0050;
        public static final int error_dms_reader_image_wrong_bitmap_format = 0x7f0e0051;
        public static final int error_dms_reader_internal = 0x7f0e0052;
        public static final int error_dms_reader_invalid_image_region = 0x7f0e0053;
        public static final int error_dms_reader_invalid_parameter = 0x7f0e0054;
        public static final int error_dms_reader_invalid_symbology = 0x7f0e0055;
        public static final int error_dms_reader_missing_detection_type = 0x7f0e0056;
        public static final int error_dms_reader_missing_listener = 0x7f0e0057;
        public static final int error_dms_reader_missing_module = 0x7f0e0058;
        public static final int error_dms_reader_missing_module_audio = 0x7f0e0059;
        public static final int error_dms_reader_missing_module_barcode = 0x7f0e005a;
        public static final int error_dms_reader_missing_module_watermark = 0x7f0e005b;
        public static final int error_dms_reader_no_valid_symbology = 0x7f0e005c;
        public static final int error_dms_reader_not_initialized = 0x7f0e005d;
        public static final int error_dms_resolver_bad_credentials = 0x7f0e005e;
        public static final int error_dms_resolver_invalid_response = 0x7f0e005f;
        public static final int error_dms_resolver_network = 0x7f0e0060;
        public static final int error_dms_resolver_no_listener = 0x7f0e0061;
        public static final int error_dms_resolver_not_started = 0x7f0e0062;
        public static final int error_dms_resolver_unsupported_resolver = 0x7f0e0063;
        public static final int error_success = 0x7f0e0064;
        public static final int exception_no_talbemex_reader = 0x7f0e0065;
        public static final int image_view = 0x7f0e006b;
        public static final int prompt_distance = 0x7f0e0073;
        public static final int prompt_focus = 0x7f0e0074;
        public static final int prompt_light = 0x7f0e0075;
        public static final int title_expanded_fresh = 0x7f0e0078;
        public static final int title_giai = 0x7f0e0079;
        public static final int title_smart_label = 0x7f0e007a;
    }
    public static final class styleable {
        public static final int[] DMSDetectorView = { 0x7f030029, 0x7f030067, 0x7f0300bf, 0x7f030100, 0x7f030163, 0x7f030165, 0x7f030167, 0x7f0301e0, 0x7f0301e1, 0x7f0301e2 };
        public static final int DMSDetectorView_aimingView = 0;
        public static final int DMSDetectorView_centerOffsetVertical = 1;
        public static final int DMSDetectorView_enableTapToFocus = 2;
        public static final int DMSDetectorView_imageOnly = 3;
        public static final int DMSDetectorView_showDetectRegion = 4;
        public static final int DMSDetectorView_showHelpPrompts = 5;
        public static final int DMSDetectorView_showSpinner = 6;
        public static final int DMSDetectorView_visualizerBelowHelp = 7;
        public static final int DMSDetectorView_visualizerLocation = 8;
        public static final int DMSDetectorView_visualizerType = 9;
    }
}
