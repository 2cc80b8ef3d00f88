/*
 * Robolectric tests of how ResolvedContent parses a resolver response body. Bodies that are not
 * JSON, or that lack Result, PayloadPath or a non-empty Payoffs array, throw
 * ResolvedContentException. The smallest accepted body gives defaults for the fields it leaves
 * out.
 */
package com.talbemex.dms.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.talbemex.dms.internal.SdkInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResolvedContentTest {
    private static final String PATH = "\"PayloadPath\":\"GC41.KE.WOM1.v5.00000000000AB12C\"";
    private static final String PAYOFF = "\"Payoffs\":[{\"Description\":\"D\",\"Content\":\"c\"}]";

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    @Test
    public void incompleteResponsesAreRejected() {
        // In order: not JSON, no Result, no PayloadPath, and an empty Payoffs array.
        String[] bodies = {
                "not json",
                "{" + PATH + "," + PAYOFF + "}",
                "{\"Result\":\"OK\"," + PAYOFF + "}",
                "{\"Result\":\"OK\"," + PATH + ",\"Payoffs\":[]}",
        };
        for (String body : bodies) {
            try {
                new ResolvedContent(body);
                // Reached only if the body was accepted; the body is the failure message.
                fail(body);
            } catch (ResolvedContentException expected) {
            }
        }
    }

    @Test
    public void minimalResponseParses() throws Exception {
        ResolvedContent content = new ResolvedContent("{\"Result\":\"OK\"," + PATH + "," + PAYOFF + "}");
        assertEquals("GC41.KE.WOM1.v5.00000000000AB12C", content.getPayload().getPayloadString());
        // A payoff's Description becomes the item's title.
        assertEquals("D", content.getContentItems().get(0).getTitle());
        // Without ServiceId the correlation key is an empty string, not null.
        assertEquals("", content.getCorrelationKey());
        // Without ProductDetails no product detail is available.
        assertFalse(content.getIsProductDetailAvailable());
    }
}
