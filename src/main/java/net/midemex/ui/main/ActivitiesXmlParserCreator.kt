/*
 * Supplies gson-xml with a fresh pull parser from a new XmlPullParserFactory instance on every
 * createParser call.
 */
package net.midemex.ui.main

import com.stanfy.gsonxml.XmlParserCreator

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

internal object ActivitiesXmlParserCreator : XmlParserCreator {
    override fun createParser(): XmlPullParser {
        return XmlPullParserFactory.newInstance().newPullParser()
    }
}
