/*
 * Writes every RunWindow field as an attribute and builds a new RunWindow from them.
 */
package com.ixlatra.common.config;

import com.renrilin.xml.IXmlTransformer;
import org.w3c.dom.Element;

/**
 * Keeps a RunWindow as the attributes alwaysRun, startTimeOfDay and endTimeOfDay.
 */
public class RunWindowXmlTransformer implements IXmlTransformer<RunWindow> {

    public void toXml(RunWindow value, Element element) {
        element.setAttribute("alwaysRun", String.valueOf(value.isAlwaysRun()));
        element.setAttribute("startTimeOfDay", value.getStartTimeOfDay());
        element.setAttribute("endTimeOfDay", value.getEndTimeOfDay());
    }

    public RunWindow fromXml(Element element) {
        // A missing attribute reads as "", so a missing alwaysRun gives false (only "true", in any
        // case, parses true) and a missing time becomes "".
        return new RunWindow(Boolean.parseBoolean(element.getAttribute("alwaysRun")), element.getAttribute("startTimeOfDay"),
                element.getAttribute("endTimeOfDay"));
    }
}
