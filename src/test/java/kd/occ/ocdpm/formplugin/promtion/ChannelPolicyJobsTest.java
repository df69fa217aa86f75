/*
 * Checks the channel-side promotion policy pages against the shared channel data. The cases are: a
 * new policy filled from the logged-in channel, refusal when the channel or its sales org is
 * missing, a new number on copy, the promotion type lookup filter, and which policies each list
 * shows. Every script logs in as a channel before opening, because a new policy takes its org and
 * channel from the login.
 */
package kd.occ.ocdpm.formplugin.promtion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Runner;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocdpm.Scripts;

/** The channel promotion policy and its list. */
class ChannelPolicyJobsTest {
    @Test
    void newPolicyTakesTheLoginChannelsOrgNumberAndChannel() {
        IDataModel model = Scripts.run("@promtion-channel", "login channel=10", "open ocdpm_channel_promotepolicy")
            .view().getModel();
        // Channel 10's sales org, 100, fills the org, and channel 10 itself fills the first sales
        // channel row.
        assertEquals(100L, ((DynamicObject) model.getValue("org")).getPkValue());
        assertEquals(CodeRuleUtil.getCodeRule("ocdpm_promotepolicy"), model.getValue("billno"));
        assertEquals(10L, ((DynamicObject) model.getValue("salechannel", 0)).getPkValue());
    }

    @ParameterizedTest
    @CsvSource({"0, 当前渠道获取失败", "11, 当前渠道销售组织为空"})
    void newPolicyIsRefusedWithoutChannelOrSalesOrg(String channel, String message) {
        // Channel 0 cannot be resolved and channel 11 has no sales org. Both raise an exception
        // and close the form instead of leaving an empty policy open.
        Runner runner = Scripts.run("@promtion-channel", "login channel=" + channel, "open ocdpm_channel_promotepolicy");
        assertTrue(runner.host().events().contains("[exception] " + message), runner.host().events().toString());
        assertTrue(runner.host().events().contains("[close] ocdpm_channel_promotepolicy"));
    }

    @Test
    void copiedPolicyGetsANewNumber() {
        // Copying stored policy 500 replaces its number with the one the code rule gives.
        Runner runner = Scripts.run("@promtion-channel", "login channel=10", "open ocdpm_channel_promotepolicy pk=500", "op copy");
        assertEquals(CodeRuleUtil.getCodeRule("ocdpm_promotepolicy"), runner.view().getModel().getValue("billno"));
    }

    @Test
    void promotionTypeF7OffersOnlyAuditedEnabledChannelTypes() {
        Runner runner = Scripts.run("@promtion-channel", "login channel=10", "open ocdpm_channel_promotepolicy", "f7 promotetype");
        assertTrue(runner.host().events().contains(
            "[f7] promotetype filters [promlink = A and enable = 1 and status = C] offers [700 T1]"), runner.host().events().toString());
    }

    @Test
    void channelListShowsOnlyPoliciesOfTheLoginChannelAndTheHeadOfficeListAll() {
        // The head-office list shows both 500 and 501. The channel list shows only 501 to channel
        // 11 and only 500 to channel 10.
        List<String> events = Scripts.run("@promtion-channel", "list ocdpm_promotepolicy", "login channel=11",
            "list ocdpm_channel_promotepolicy", "login channel=10", "list ocdpm_channel_promotepolicy").host().events();
        assertTrue(events.containsAll(List.of("[list] ocdpm_promotepolicy: 500, 501", "[list] ocdpm_channel_promotepolicy: 501",
            "[list] ocdpm_channel_promotepolicy: 500")), events.toString());
    }
}
