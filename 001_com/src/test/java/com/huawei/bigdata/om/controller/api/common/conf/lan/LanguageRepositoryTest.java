/*
 * Checks how LanguageRepository finds a text by resource id and language and fills in its
 * arguments. Ids come from Resource and PatchStep; a DescriptionCollection chains several ids,
 * each with its own arguments, into one rendered text. packMessage joins an id and its arguments
 * into one string, and unPackMessageForResid and unPackMessageForArgs split it back for a later
 * lookup.
 */
package com.huawei.bigdata.om.controller.api.common.conf.lan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.huawei.bigdata.om.controller.api.common.data.Resource;
import com.huawei.bigdata.om.controller.api.common.patch.PatchStep;

import org.junit.Test;

/**
 * Texts of the language files shipped in src/main/conf/lan ($CONTROLLER_CONF_HOME/lan, see the pom).
 */
public class LanguageRepositoryTest {

    @Test
    public void messageByIdIsFormattedWithItsArguments() {
        // The argument node-7 takes the place of the node in the English text.
        assertEquals("The node node-7 does not exist.",
            LanguageRepository.getLanResById(LanguageRepository.ENGLISH, Resource.COMMAND_ERR_NODE_NOTEXIST, "node-7"));
        // an unknown language falls back to English, an unknown id stands for itself
        assertEquals("The manager is busy.",
            LanguageRepository.getLanResById("fr-fr", Resource.COMMAND_ERR_PROCESSOR_BUSY));
        assertEquals("RESID_UNKNOWN", LanguageRepository.getLanResById(LanguageRepository.ENGLISH, "RESID_UNKNOWN"));
    }

    @Test
    public void descriptionListIsRendered() {
        // Entries keep the order in which they are appended, and each one carries only its own
        // arguments.
        DescriptionCollection descriptions = DescriptionCollection.createInstance()
            .append(PatchStep.INSTALL_CHECK.getResId())
            .append(Resource.COMMAND_ERR_PATCHNAME_ILLEGAL, "patch-1.zip");
        // The two texts are rendered in append order and joined by a single space.
        assertEquals("Check before installation Illegal patch name: patch-1.zip.",
            LanguageRepository.getDescription(LanguageRepository.ENGLISH, descriptions));
        // After append(true, ...), the English rendering holds only the newest entry, not the two
        // before it; getAllLanResByDescription returns one text per language, keyed by language.
        assertEquals("Illegal password.", LanguageRepository.getAllLanResByDescription(
            descriptions.append(true, Resource.COMMAND_ERR_PASSWORD_ILLEGAL)).get(LanguageRepository.ENGLISH));
    }

    @Test
    public void packedMessageUnpacks() {
        String packed = LanguageRepository.packMessage(Resource.COMMAND_ERR_NODEIP_HOSTNAME_MISMATCH, "10.0.0.1",
            "node-1");
        // The packed form is the id followed by each argument, all joined by the #@@# separator.
        assertEquals("RESID_OM_RESPONSE_0013#@@#10.0.0.1#@@#node-1", packed);
        String resId = LanguageRepository.unPackMessageForResid(packed);
        Object[] args = LanguageRepository.unPackMessageForArgs(packed);
        assertArrayEquals(new Object[] {"10.0.0.1", "node-1"}, args);
        assertEquals("The IP address 10.0.0.1 and the host name node-1 of the node do not match.",
            LanguageRepository.getLanResById(LanguageRepository.ENGLISH, resId, args));
        // An id with no separator unpacks to an empty argument array, not to null.
        assertEquals(0, LanguageRepository.unPackMessageForArgs(Resource.COMMAND_ERR_UNKNOWN).length);
    }
}
