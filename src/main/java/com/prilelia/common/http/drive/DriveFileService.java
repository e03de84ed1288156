/*
 * Talks to the Google Drive v3 REST API on behalf of one account: it lists a folder's files across
 * all result pages, downloads file content, and shares a file with anyone who has its link. Each
 * call first runs the account's OAuth2 authentication, then sends the token type and access token
 * as the Authorization header. Requests go through HttpClientFactory.createApacheClient, so
 * stubsurl routing and the JVM proxy settings apply. Any answer other than 200 becomes an
 * exception carrying the reason phrase, thrown unchecked through @SneakyThrows.
 */
package com.prilelia.common.http.drive;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.account.Account2;
import com.prilelia.common.json.googledrive.GoogleDriveFile;
import com.prilelia.common.json.googledrive.GoogleDriveFileList;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

import app.color.ColorUtils;

public final class DriveFileService {
    private Account2 authenticator;
    private ConvertTranslations translations;

    public DriveFileService(Account2 authenticator, ConvertTranslations translations) {
        this.authenticator = authenticator;
        this.translations = translations;
    }

    @SneakyThrows
    public List<DriveFileEntry> listFiles(String pageToken, String parentId) {
        // Authentication runs before the token is read for the header below.
        authenticator.authenticateOAuth2(new ColorUtils(), false);
        // fields must name nextPageToken, or Drive leaves the token out of its answer and paging
        // stops after the first page.
        String spaces = "nextPageToken";
        String fields = spaces + ",files(id,name,mimeType,modifiedTime,version,size,webContentLink,webViewLink,iconLink,permissions(type,role),shared)";
        // parentId is appended without encoding, so it must already be a valid encoded query
        // value; fields is encoded here.
        String url = "https://www.googleapis.com/drive/v3/files?fields=" + URLEncoder.encode(fields, "utf-8") + "&orderBy=name&q=" + parentId;
        if (!StringUtils.isBlank(pageToken))
            url = url + "&pageToken=" + URLEncoder.encode(pageToken, "utf-8");
        HttpGet getRequest = new HttpGet(url);
        getRequest.addHeader("Authorization", authenticator.getOauth2tokentype() + " " + authenticator.getOauth2accesstoken(new ColorUtils()));
        // Try-with-resources closes the client after the response has been read.
        try (CloseableHttpClient httpClient = com.prilelia.common.http.HttpClientFactory.createApacheClient()) {
            HttpResponse response = httpClient.execute(getRequest);
            if (response.getStatusLine().getStatusCode() == 200) {
                ObjectMapper om = new ObjectMapper();
                JsonNode node = om.readTree(response.getEntity().getContent());
                // Disabled before readValue, so Drive fields missing from GoogleDriveFileList are
                // ignored.
                om.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
                GoogleDriveFileList dataJson = (GoogleDriveFileList) om.readValue(node, GoogleDriveFileList.class);
                List<DriveFileEntry> result = new ArrayList<>();
                for (GoogleDriveFile gdf : dataJson.files) {
                    result.add(new DriveFileEntry(gdf, this));
                }
                if (!StringUtils.isBlank(dataJson.nextPageToken))
                    result.addAll(listFiles(dataJson.nextPageToken, parentId));
                return result;
            }
            throw new Exception(response.getStatusLine().getReasonPhrase());
        }
    }

    /**
     * The content of the file.
     */
    @SneakyThrows
    public byte[] download(String fileId) {
        authenticator.authenticateOAuth2(new ColorUtils(), false);
        // alt=media makes Drive return the file's bytes instead of its metadata.
        HttpGet getRequest = new HttpGet("https://www.googleapis.com/drive/v3/files/" + fileId + "?alt=media");
        getRequest.addHeader("Authorization", authenticator.getOauth2tokentype() + " " + authenticator.getOauth2accesstoken(new ColorUtils()));
        try (CloseableHttpClient httpClient = com.prilelia.common.http.HttpClientFactory.createApacheClient()) {
            HttpResponse response = httpClient.execute(getRequest);
            if (response.getStatusLine().getStatusCode() == 200) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The whole body is buffered in memory before it is returned.
                response.getEntity().writeTo(out);
                return out.toByteArray();
            }
            throw new Exception(response.getStatusLine().getReasonPhrase());
        }
    }

    @SneakyThrows
    public final void makePublic(String fileId) {
        authenticator.authenticateOAuth2(new ColorUtils(), false);
        String url = "https://www.googleapis.com/drive/v3/files/" + fileId + "/permissions";
        HttpPost post = new HttpPost(url);
        post.addHeader("Authorization", authenticator.getOauth2tokentype() + " " + authenticator.getOauth2accesstoken(new ColorUtils()));
        post.addHeader("Content-Type", "application/json");
        // The "anyone"/"reader" permission, with allowFileDiscovery false, makes the file readable
        // through its link without listing it in searches.
        StringEntity jsonBody = new StringEntity("{\"role\":\"reader\", \"type\":\"anyone\", \"allowFileDiscovery\": false}", "utf-8");
        post.setEntity(jsonBody);
        CloseableHttpClient httpClient = com.prilelia.common.http.HttpClientFactory.createApacheClient();
        HttpResponse response = httpClient.execute(post);
        // Only 200 counts as success. The body is drained and the client closed on the success
        // path, and the client is also closed before the exception is thrown.
        if (response.getStatusLine().getStatusCode() == 200) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            response.getEntity().writeTo(out);
            response.getEntity().consumeContent();
            httpClient.close();
            return;
        }
        httpClient.close();
        throw new Exception(response.getStatusLine().getReasonPhrase());
    }
}
