/*
 * Reads src/main/AndroidManifest.xml, relative to the directory the tests run in. It checks that
 * the manifest package is the build's application id, and that the push permission constant, made
 * from that id, is declared once and requested once.
 */
package com.dradero.monsterrace;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;

public class ManifestTest {

    /**
     * Requires exactly one element with the tag at any depth, then reads the "android:name"
     * attribute by its literal qualified name.
     */
    private static String firstName(Element manifest, String tag) {
        NodeList nodes = manifest.getElementsByTagName(tag);
        assertEquals(1, nodes.getLength());
        return ((Element) nodes.item(0)).getAttribute("android:name");
    }

    @Test
    public void manifestDeclaresAndUsesThePushPermissionOfTheApplicationId() throws Exception {
        Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getDocumentElement();

        assertEquals(BuildConfig.APPLICATION_ID, manifest.getAttribute("package"));
        assertEquals(BuildConfig.APPLICATION_ID + ".permission.C2D_MESSAGE", Manifest.permission.C2D_MESSAGE);
        assertEquals(Manifest.permission.C2D_MESSAGE, firstName(manifest, "permission"));
        assertEquals(Manifest.permission.C2D_MESSAGE, firstName(manifest, "uses-permission"));
    }
}
