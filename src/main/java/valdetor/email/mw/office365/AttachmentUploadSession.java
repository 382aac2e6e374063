/*
 * Uploads an attachment's bytes in chunks to the upload URL taken from a session-creation
 * response. upload slices the array, and send PUTs each slice with a Content-Range header. Each
 * reply states where the next slice must start.
 */
package valdetor.email.mw.office365;

import java.util.Arrays;

import valdetor.json.JObject;
import valdetor.net.HTTPSession;

public class AttachmentUploadSession
{
    private final String SESSION_URL_KEY = "uploadUrl";
    private final String sessionUrl;
    private final String NEXT_BYTE_RANGE_KEY = "nextExpectedRanges";
    private final int CHUNK_SIZE = 3145728; // 3 MB
    private final String CHUNK_SIZE_STRING = "3145728";
    private final JObject uploadSessionResponse;
    private final String BINARY_CONTENT_TYPE = "application/octet-stream";
    private final String CONTENT_TYPE_HEADER = "Content-Type";
    private final String CONTENT_LENGTH_HEADER = "Content-Length";
    private final String CONTENT_RANGE_HEADER = "Content-Range";

    AttachmentUploadSession(JObject uploadSessionResponse)
    {
        this.sessionUrl = uploadSessionResponse.getStringForKey(SESSION_URL_KEY);
        this.uploadSessionResponse = uploadSessionResponse;
    }

    void upload(byte[] attachmentBytes) throws Exception
    {
        // The loop ends when a reply has no nextExpectedRanges. Each new start comes from the
        // server's reply, not from this code's arithmetic.
        int totalBytes = attachmentBytes.length;
        AttachmentUploadSessionResponse response;

        // Send through each byte range until complete
        for (Integer byteRangeStart = 0; byteRangeStart != null; byteRangeStart = response.getNextByteRangeStart())
        {
            // The end offset is exclusive and is clamped to the array length. For 7,000,000 bytes,
            // if the server asks for 3145728 and then 6291456, the slices are 0-3145728,
            // 3145728-6291456 and 6291456-7000000.
            int byteRangeEnd = byteRangeStart + CHUNK_SIZE;

            if (byteRangeEnd >= totalBytes)
            {
                byteRangeEnd = totalBytes;
            }

            byte[] byteRange = Arrays.copyOfRange(attachmentBytes, byteRangeStart, byteRangeEnd);
            response = send(byteRangeStart, byteRangeEnd, totalBytes, byteRange);
        }
    }

    AttachmentUploadSessionResponse send(long byteRangeStart, long byteRangeEnd, long totalBytes, byte[] attachmentBytes) throws Exception
    {
        HTTPSession hts = new HTTPSession(sessionUrl);
        hts.addHeader(CONTENT_TYPE_HEADER, BINARY_CONTENT_TYPE);

        StringBuilder range = new StringBuilder();
        // The header's end is inclusive, hence the minus one: the first chunk of 7,000,000 bytes
        // is sent as bytes 0-3145727/7000000.
        range.append("bytes ").append(byteRangeStart).append("-").append(byteRangeEnd-1).append("/").append(totalBytes);
        hts.addHeader(CONTENT_RANGE_HEADER, range.toString());

        JObject response = hts.putBytes(attachmentBytes);
        
        return new AttachmentUploadSessionResponse(response);
    }
}
