package de.garvatia.gtk.data;

final class ContentPathInfo {

    String path;

    /**
     * Folder name taken from the path; connect service packages sit deeper in the path
     */
    String folderName;

    /**
     * Download type for download task
     */
    DownloadHelper.DownloadType kind;

    public ContentPathInfo(String path) {
        this.path = path;

        // The "movie." test runs before the connect service test, so a path matching both is
        // treated as a movie file.
        kind = this.path.toLowerCase().contains("movie.") ? DownloadHelper.DownloadType.MovieFile : this.path.toLowerCase().contains(ConnectService.CONNECT_SERVICE_SUBFOLDER) ? DownloadHelper.DownloadType.ConnectServicePackage : DownloadHelper.DownloadType.ContentPackage;
        String s[];
        // Connect service packages take the fifth-last path segment, other kinds the second-last;
        // a path with one segment gives an empty folder name. A connect service path with fewer
        // than five segments throws.
        folderName = (this.path != null && (s = this.path.split("/")) != null && s.length > 1) ? kind == DownloadHelper.DownloadType.ConnectServicePackage ? s[s.length - 5] : s[s.length - 2] : "";
    }
}
