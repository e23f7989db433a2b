package uts.sdk.modules.zFilePreview;

/**
 * 合并资源类
 *
 */

public final class R {
    public static final class xml {
        public static int z_file_preview_paths = 2131820547;
    
        private xml() { }
    }    
    
    private R() { }
}
