/*
 * Two checks on the HTTP layer. The first is that HttpUrlConnectionStack.performRequest sends the
 * extra headers it is given, using ForumServer's favourite-forum endpoint. The second is how
 * HttpResponseWrapper wraps a response that has no entity.
 */
package com.dorrevik.android.base.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import java.util.Collections;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dorrevik.android.base.data.extra.JsonRequest;
import stubs.forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class HttpUrlConnectionStackTest {

    /** The additional headers (here the member's token) go out with the request. */
    @Test
    public void sendsTheAdditionalHeaders() throws Exception {
        ForumServer.start().reset();
        HttpUrlConnectionStack stack = HttpUrlConnectionStack.newInstance(RuntimeEnvironment.getApplication(), null, null);
        JsonRequest<Object> request = new JsonRequest<Object>(Uri.parse("http://forum-api.example/api/member/favForum"), null);

        // The token is only in this header map, not in the request, so a correct reply requires
        // the map's headers to be sent.
        HttpResponseWrapper resp = stack.performRequest(request,
                Collections.singletonMap("Auth-Access-Token", "token-10001"));

        JSONObject body = new JSONObject(new String(resp.getBytes(), "UTF-8"));
        // The whole body is the failure message, so the reply is visible when CLZ is not Forum.
        assertEquals(body.toString(), "Forum", body.optString("CLZ"));
    }

    /** A reply without a body, such as 204, is wrapped with no bytes. */
    @Test
    public void wrapsAReplyWithoutABody() throws Exception {
        // A BasicHttpResponse has no entity unless one is set, so this models a 204 with no body.
        HttpResponseWrapper resp = new HttpResponseWrapper(new BasicHttpResponse(HttpVersion.HTTP_1_1, 204, "No Content"));

        assertEquals(204, resp.getStatusCode());
        // A response without an entity gives null bytes, not an empty array.
        assertNull(resp.getBytes());
    }
}
