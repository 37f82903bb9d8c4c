/*
 * Checks that ResponseParser's parse methods throw ApiException for a null or empty body, non-JSON
 * text, wrongly typed Data and Failed replies, and that showError turns each exception into the
 * expected toast.
 */
package com.gardavio.unitylib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {
    /**
     * Lets each parse call, which may throw the checked ApiException, be passed in as a lambda.
     */
    interface Parse {
        void run() throws ResponseParser.ApiException;
    }

    @Test
    public void failuresAreShownTranslatedWhereTheyCanBe() {
        assertShown("服务器异常", () -> ResponseParser.parseAuth(null));
        assertShown("服务器异常", () -> ResponseParser.parseArticles(""));
        assertShown("解析异常", () -> ResponseParser.parseAuth("<html>"));
        assertShown("解析异常", () -> ResponseParser.parseCount("{\"Type\":\"Succeeded\",\"Data\":\"many\"}"));
        // A known error code is shown translated, while an unknown code such as user.unauthorized
        // is shown as it is. A Failed reply without Data uses its Message.
        assertShown("异常：您输入的密码不正确", () -> ResponseParser.parseAuth(
                "{\"Type\":\"Failed\",\"Data\":{\"error\":\"user.login.invalid_password\"}}"));
        assertShown("异常：user.unauthorized", () -> ResponseParser.parseArticles(
                "{\"Type\":\"Failed\",\"Data\":{\"error\":\"user.unauthorized\"}}"));
        assertShown("异常：Busy", () -> ResponseParser.parseCount("{\"Type\":\"Failed\",\"Message\":\"Busy\"}"));
    }

    private static void assertShown(String toast, Parse parse) {
        try {
            parse.run();
            // Reaching fail means the parse accepted bad input.
            fail();
        } catch (ResponseParser.ApiException e) {
            ResponseParser.showError(RuntimeEnvironment.getApplication(), e);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }
}
