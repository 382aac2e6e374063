package valdetor.email.mw.office365;

import valdetor.json.JArray;
import valdetor.json.JObject;

public class AttachmentUploadSessionResponse
{
    private final String NEXT_BYTE_RANGE_KEY = "nextExpectedRanges";
    private final JObject json;

    public AttachmentUploadSessionResponse(JObject response)
    {
        this.json = response;
    }

    /**
     * Returns null when no further range is expected, which ends the upload loop. Otherwise it
     * parses the start of the first entry, a "start-end" range, as the next start offset.
     */
    public Integer getNextByteRangeStart()
    {
        JArray rangeStarts = json.getArrayForKey(NEXT_BYTE_RANGE_KEY);
        if(rangeStarts == null)
        {
            return null;
        }

        return Integer.parseInt(rangeStarts.getString(0).split("-")[0]);
    }
}
