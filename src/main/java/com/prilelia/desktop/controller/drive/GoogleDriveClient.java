/*
 * Stores attachments in Google Drive through its REST API, using Apache HttpClient for requests
 * and Jackson for JSON. uploadFile first walks a folder path under a fixed root folder, calling
 * findFolderIds for each name and createFolder where none is found, then runs a two-request
 * resumable upload and reads the new file's details back into an AttachmentEntity. Every request
 * is authorized with the account's OAuth2 token type and access token. Each HTTP method treats any
 * status other than 200 as an error and rethrows every failure unchecked through sneakyThrow.
 */
package com.prilelia.desktop.controller.drive;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.account.Account2;
import com.prilelia.common.json.AttachmentEntity;
import com.prilelia.desktop.model.db.Account;

import app.color.ColorUtils;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public final class GoogleDriveClient {
    private ConvertTranslations translations;
    private final static ObjectMapper mapper = new ObjectMapper();
    /**
     * Eager singleton, created when the class loads; getInstance always hands out this one object.
     */
    private static GoogleDriveClient instance = new GoogleDriveClient();

    /**
     * Returns an instance of the Google Drive client.
     *
     * @param translations the translations
     * @return the instance
     */
    public static GoogleDriveClient getInstance(ConvertTranslations translations) {
        // Only the first non-null translations passed in is kept, so a later call with a different
        // value still gets the instance holding the first one.
        if (GoogleDriveClient.instance.translations == null) {
            GoogleDriveClient.instance.translations = translations;
        }
        return GoogleDriveClient.instance;
    }

    /**
     * Protected constructor for singleton.
     */
    protected GoogleDriveClient() {
    }
    
    /**
     * Finds the ids of the folders with the given name.
     * @param account the account
     * @param folderName the folder name
     * @param returnFirstOnly not used
     * @param parentId if non-null, only folders within this parent are searched
     * @return the folder ids
     */
    private List<String> findFolderIds(Account account, String folderName, boolean returnFirstOnly, String parentId) {
        // Any failure below, including a non-200 reply or a reply with no files array, lands in
        // the catch and is rethrown unchecked.
        try {
            // Makes sure the account has a valid OAuth2 token.
            account.authenticateOAuth2(new ColorUtils(), false);

            // Quotes and backslashes must be escaped inside a Drive query string
            String escapedName = folderName != null ? folderName.replace("\\", "\\\\").replace("'", "\\'") : null;
            // Example: a folder named O'Brien under parent p1 gives name='O\'Brien' AND 'p1' in
            // parents, and the mimeType filter is appended below; a null name yields name='null'.
            String query = "name='" + escapedName + "'";
            // With no parent the search is not limited to any folder, which is how the root folder
            // of the path is looked up.
            if (parentId != null) {
                query += " AND '" + parentId + "' in parents";
            }
            
            
            // The whole query, including the folder mimeType filter, is URL-encoded as the q
            // parameter, so only folders match.
            HttpGet request = new HttpGet("https://www.googleapis.com/drive/v3/files?key=YOUR_GOOGLE_API_KEY&q=" + URLEncoder.encode(query + " AND mimeType='application/vnd.google-apps.folder'", "utf-8"));

            // The header value is the token type, a space, then the access token obtained after
            // the authentication step above.
            request.addHeader("Authorization", account.getOauth2tokentype() + " " + account.getOauth2accesstoken(new ColorUtils()));

            CloseableHttpClient client = com.prilelia.common.http.HttpClientFactory.createApacheClient();
            HttpResponse response = client.execute(request);

            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();

                // The body is buffered completely and decoded as UTF-8 before Jackson parses it.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                entity.writeTo(baos);
                entity.consumeContent();
                String body = new String(baos.toByteArray(), "utf-8");

                List<String> fileIds = new ArrayList<>();

                JsonNode tree = mapper.readTree(body);
                // Ids are collected in reply order; an empty files array gives an empty list,
                // which uploadFile takes as the signal to create the folder.
                for (JsonNode node : tree.get("files")) {
                    fileIds.add(node.get("id").getTextValue());
                }

                return fileIds;
            } else {
                throw new Exception(response.getStatusLine().getReasonPhrase());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Uploads a file to Google Drive.
     * @param account the account
     * @param filename the file name
     * @param data the file content
     * @param mimeType the mime type of the content
     * @param originalFileName the original file name, or null to use the file name
     * @param folders if non-null, these folders are created as subfolders within PrileLiaAttachments.
     */
    public final AttachmentEntity uploadFile(Account account, String filename, HttpEntity data, String mimeType, String originalFileName, List<String> folders) {
        try {
            // Makes sure the account has a valid OAuth2 token.
            account.authenticateOAuth2(new ColorUtils(), false);

            // The path always starts at PrileLiaAttachments, so folders ["a", "b"] give
            // PrileLiaAttachments/a/b.
            List<String> folderNames = new ArrayList<>();
            // The fixed root always comes first, so the path is built even when folders is null or
            // empty.
            folderNames.add("PrileLiaAttachments");
            if (folders != null) {
                folderNames.addAll(folders);
            }
            
            String parentId = null;
            List<String> folderIds = null;
            // Each pass searches inside the folder resolved by the previous pass, starting
            // unrestricted; for ["a"], the root is found or created, then "a" is looked up only
            // within it and created there if missing.
            for (String foldername : folderNames) {
                folderIds = this.findFolderIds(account, foldername, false, parentId);
                if (folderIds.size() == 0) {
                    parentId = this.createFolder(account, foldername, parentId);
                } else {
                    // When several folders share the name, the first id in the reply is used.
                    parentId = folderIds.get(0);
                }
            }
            
            // Create file upload
            HttpPost request = new HttpPost("https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&key=YOUR_GOOGLE_API_KEY");
            // These headers announce the type and length of the content that is sent later by the
            // PUT, not with this request.
            request.addHeader("X-Upload-Content-Type", mimeType);
            request.addHeader("X-Upload-Content-Length", String.valueOf(data.getContentLength()));
            request.addHeader("Authorization", account.getOauth2tokentype() + " " + account.getOauth2accesstoken(new ColorUtils()));
            request.addHeader("Content-Type", "application/json");

            ObjectNode metadata = mapper.createObjectNode();
            metadata.put("name", filename);
            // Example: filename "x1.pdf" with originalFileName null records "x1.pdf" as both name
            // and originalFilename.
            metadata.put("originalFilename", (originalFileName != null) ? originalFileName : filename);
            // The file gets a single parent, the folder resolved last in the path walk.
            ArrayNode parents = mapper.createArrayNode();
            // parentId is never null here, because the loop always runs at least once, for
            // PrileLiaAttachments.
            parents.add(parentId);
            metadata.put("parents", parents);
            String json = mapper.writeValueAsString(metadata);

            StringEntity stringEntity = new StringEntity(json, "utf-8");

            request.setEntity(stringEntity);

            CloseableHttpClient client = com.prilelia.common.http.HttpClientFactory.createApacheClient();
            HttpResponse response = client.execute(request);

            // A 200 here only opens an upload session; the Location header holds the session URL
            // that the file content is sent to.
            if (response.getStatusLine().getStatusCode() == 200) {
                String uploadUrl = response.getFirstHeader("Location").getValue();

                // Send the file
                HttpPut fileRequest = new HttpPut(uploadUrl);
                fileRequest.addHeader("Authorization", account.getOauth2tokentype() + " " + account.getOauth2accesstoken(new ColorUtils()));

                // The caller's entity is streamed as the PUT body, so its length should match the
                // one declared in the first request.
                fileRequest.setEntity(data);

                CloseableHttpClient fileUploadClient = com.prilelia.common.http.HttpClientFactory.createApacheClient();
                HttpResponse fileResponse = fileUploadClient.execute(fileRequest);
                // A 200 on the PUT means the upload completed and the reply carries the new file's
                // id.
                if (fileResponse.getStatusLine().getStatusCode() == 200) {
                    JsonNode tree = parseJson(fileResponse);

                    // Response contains a fileId
                    String fileId = tree.get("id").getTextValue();
                    // The fields read below, alternateLink, title and mimeType, come from this
                    // metadata reply for the new id rather than from the upload reply.
                    HttpGet getFileRequest = new HttpGet("https://www.googleapis.com/drive/v2/files/" + fileId);
                    getFileRequest.addHeader("Authorization", account.getOauth2tokentype() + " " + account.getOauth2accesstoken(new ColorUtils()));

                    CloseableHttpClient getFileClient = com.prilelia.common.http.HttpClientFactory.createApacheClient();
                    // The finally block closes this client on both the success and the error path.
                    try {
                        HttpResponse getFileResponse = getFileClient.execute(getFileRequest);
                        if (getFileResponse.getStatusLine().getStatusCode() == 200) {
                            tree = parseJson(getFileResponse);
                            String fileUrl = tree.get("alternateLink").getTextValue();
                            String title = tree.get("title").getTextValue();
                            String returnedMimeType = tree.get("mimeType").getTextValue();

                            // The entity carries the mimeType Drive reports, which need not equal
                            // the mimeType argument.
                            AttachmentEntity entity = new AttachmentEntity();
                            entity.fileId = fileId;
                            entity.fileUrl = fileUrl;
                            entity.title = title;
                            entity.mimeType = returnedMimeType;

                            return entity;
                        } else {
                            throw new Exception(getFileResponse.getStatusLine().getReasonPhrase());
                        }
                    } finally {
                        getFileClient.close();
                    }
                } else {
                    throw new Exception(fileResponse.getStatusLine().getReasonPhrase());
                }
            } else {
                throw new Exception(response.getStatusLine().getReasonPhrase());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Buffers the reply body, releases the entity, decodes UTF-8 and parses it with a fresh
     * ObjectMapper; used for the upload, metadata and folder-creation replies, with any error
     * rethrown unchecked.
     */
    private static JsonNode parseJson(HttpResponse fileResponse) {
        try {
            HttpEntity entity = fileResponse.getEntity();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            entity.writeTo(baos);
            entity.consumeContent();
            String body = new String(baos.toByteArray(), "utf-8");

            
            ObjectMapper mapper = new ObjectMapper();
            return mapper.readTree(body);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Creates a folder through the same two-step resumable flow as uploadFile, with zero-length
     * content and the folder mimeType in the metadata, and returns the new id. It does not
     * authenticate; in uploadFile the findFolderIds call just before has already refreshed the
     * token. A null parentFolderId leaves the parents field out of the metadata.
     */
    public final String createFolder(Account2 account, String name, String parentFolderId) {
        try {
            HttpPost request = new HttpPost("https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&key=YOUR_GOOGLE_API_KEY");
            // The declared length of 0 matches the empty body sent by the PUT below.
            request.addHeader("X-Upload-Content-Type", "application/binary");
            request.addHeader("X-Upload-Content-Length", "0");
            request.addHeader("Authorization", account.getOauth2tokentype() + " " + account.getOauth2accesstoken(new ColorUtils()));
            request.addHeader("Content-Type", "application/json");

            ObjectNode object = mapper.createObjectNode();
            object.put("name", name);
            // The folder mimeType makes Drive create a folder rather than a file.
            object.put("mimeType", "application/vnd.google-apps.folder");
            
            if (parentFolderId != null) {
                ArrayNode array = mapper.createArrayNode();
                array.add(parentFolderId);
                object.put("parents", array);
            }

            String json = mapper.writeValueAsString(object);
            
            StringEntity stringEntity = new StringEntity(json, "utf-8");

            request.setEntity(stringEntity);

            CloseableHttpClient client = com.prilelia.common.http.HttpClientFactory.createApacheClient();
            HttpResponse response = client.execute(request);

            if (response.getStatusLine().getStatusCode() == 200) {
                String uploadUrl = response.getFirstHeader("Location").getValue();

                // Send empty content to finish creating the folder
                HttpPut fileRequest = new HttpPut(uploadUrl);
                fileRequest.addHeader("Authorization", account.getOauth2tokentype() + " " + account.getOauth2accesstoken(new ColorUtils()));

                fileRequest.setEntity(new StringEntity(""));

                CloseableHttpClient fileUploadClient = com.prilelia.common.http.HttpClientFactory.createApacheClient();
                HttpResponse fileResponse = fileUploadClient.execute(fileRequest);
                if (fileResponse.getStatusLine().getStatusCode() == 200) {
                    JsonNode tree = parseJson(fileResponse);

                    // Response contains a fileId
                    String fileId = tree.get("id").getTextValue();
                    // In uploadFile this id becomes the parent for the next name in the path.
                    return fileId;
                } else {
                    // Each failed step closes the client it used before throwing the reason
                    // phrase.
                    fileUploadClient.close();
                    throw new Exception(fileResponse.getStatusLine().getReasonPhrase());
                }
            } else {
                client.close();
                throw new Exception(response.getStatusLine().getReasonPhrase());
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows the exception unchanged, without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so nothing is checked at runtime; callers infer T
        // as RuntimeException, which lets checked exceptions escape undeclared. The method never
        // returns, and its return type only lets callers write throw sneakyThrow(t) so the
        // compiler sees the path end.
        throw (T) thrown;
    }
    
}
