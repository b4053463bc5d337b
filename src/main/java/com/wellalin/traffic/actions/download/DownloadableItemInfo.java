package com.wellalin.traffic.actions.download;

public class DownloadableItemInfo{
        private MimeInfo mimetype;
        private final EnumCharset charset;
        private String filenameNoExt;
        private String _ext;
        private boolean cleanUp;
        private boolean zipBeforeShip;
        private boolean downloadAsFile;

        public DownloadableItemInfo(MimeInfo mimeType, String filenameNoExt, final boolean cleanUp) {
            // A null name becomes "unknown"; the extension comes from the MIME type, the charset
            // is left null, with no zipping and download as a file.
            this(mimeType, null, filenameNoExt != null ? filenameNoExt : "unknown", null, cleanUp, false, true);
        }

        /**
         * In this form the constructor will apply sensible defaults to any special charset or binary treatment.
         * Call the following constructor to set the charset explicitly
         */
        public DownloadableItemInfo(MimeInfo mimeType, String filenameNoExt, String ext, final boolean cleanUp,
                                    final boolean zipBeforeShip, final boolean downloadAsFile) {
            this(mimeType, null, filenameNoExt, ext, cleanUp, zipBeforeShip, downloadAsFile);
        }

        /**
         * The full constructor allowing for charset configuration
         * @param ext - if set then do not derive extension from MimeInfo, apply this value
         *
         */
        public DownloadableItemInfo(MimeInfo mimeType, final EnumCharset charset, String filenameNoExt, String ext, final boolean cleanUp,
                                    final boolean zipBeforeShip, final boolean downloadAsFile) {
            mimetype = mimeType;
            this.charset = charset;
            this.filenameNoExt = filenameNoExt;
            // An explicit extension wins; otherwise mimetype must be non-null or this throws.
            _ext = ext != null ? ext : mimetype.getExtension();
            this.cleanUp = cleanUp;
            this.zipBeforeShip = zipBeforeShip;
            this.downloadAsFile = downloadAsFile;
        }

        public boolean isBinary(){
            return mimetype.isBinary();
        }

        public EnumCharset getCharset() { return charset; }
        public MimeInfo getContentType(){
            return mimetype;
        }
        public String getExtension(){
            return _ext;
        }
        public String getFilenameNoExt() {
            return filenameNoExt;
        }
        public String getFilename() {
            // Joins name and extension with a dot; a null extension shows as "null".
            return filenameNoExt + "." + _ext;
        }
        public boolean cleanUp() {
            return cleanUp;
        }
        public boolean zipBeforeShip(){
            return zipBeforeShip;
        }
        public boolean downloadAsFile(){
            return downloadAsFile;
        }

    /**
     * true if the requester has to be checked for proper rights to access this item
     */
    private boolean requiresUser = true;
    public boolean isProtected(){
        return requiresUser;
    }

    public void setRequiresUser(boolean value) {
        requiresUser = value;
    }

}
