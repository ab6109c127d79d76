package com.dralaria.btlpult;

public final class R {
    public static final class color {
        public static int on_primary = 0x7f05039a;
        public static int on_surface = 0x7f05039b;
        public static int on_surface_dark = 0x7f05039c;
        public static int outline = 0x7f05039d;
        public static int outline_dark = 0x7f05039e;
        public static int primary_orange = 0x7f0503a3;
        public static int surface = 0x7f0503ae;
        public static int surface_dark = 0x7f0503af;
        public static int surface_variant = 0x7f0503b0;
        public static int surface_variant_dark = 0x7f0503b1;

        private color() {}
    }

    public static final class drawable {
        public static int card_background = 0x7f070082;
        public static int card_background_accent = 0x7f070083;
        public static int ic_launcher_background = 0x7f070095;
        public static int ic_launcher_foreground = 0x7f070096;
        public static int logo = 0x7f0700a0;

        private drawable() {}
    }

    public static final class id {
        public static int cancelButton = 0x7f08006e;
        public static int cellPreview = 0x7f080071;
        public static int cellText = 0x7f080072;
        public static int columnsSpinner = 0x7f080085;
        public static int createNewLayoutButton = 0x7f080092;
        public static int createNewTemplateButton = 0x7f080093;
        public static int deleteButton = 0x7f08009d;
        public static int durationSeekBar = 0x7f0800b6;
        public static int durationText = 0x7f0800b7;
        public static int fragment_container = 0x7f0800d8;
        public static int imageView = 0x7f0800f4;
        public static int layoutContainer = 0x7f080101;
        public static int layoutName = 0x7f080102;
        public static int layoutsRecyclerView = 0x7f080103;
        public static int main = 0x7f08010d;
        public static int mediaCount = 0x7f080127;
        public static int name = 0x7f080149;
        public static int rowsContainer = 0x7f080193;
        public static int saveButton = 0x7f080194;
        public static int saveTemplateButton = 0x7f080195;
        public static int templateName = 0x7f0801e4;
        public static int templatePreview = 0x7f0801e5;
        public static int templatesRecyclerView = 0x7f0801e6;
        public static int textView = 0x7f0801ee;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int fragment_create_template = 0x7f0b002d;
        public static int fragment_layouts = 0x7f0b002e;
        public static int fragment_my_collection = 0x7f0b002f;
        public static int fragment_show_layout = 0x7f0b0030;
        public static int fragment_templates = 0x7f0b0031;
        public static int item_cell = 0x7f0b0034;
        public static int item_layout = 0x7f0b0035;
        public static int item_template = 0x7f0b0036;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_BTLPult = 0x7f100058;
        public static int Text_BTLPult_Title = 0x7f1001ba;
        public static int Theme_BTLPult = 0x7f100267;
        public static int Widget_BTLPult_Button = 0x7f10037c;
        public static int Widget_BTLPult_Card = 0x7f10037d;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;

        private xml() {}
    }

    private R() {}
}
