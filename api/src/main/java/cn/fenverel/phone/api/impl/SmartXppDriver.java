/*
 * Gives XStream a CdataPrettyPrintWriter for each output writer, passing this driver so the writer
 * can read back its node-name collection through the static package-level accessor.
 */
package cn.fenverel.phone.api.impl;

import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.Writer;
import java.util.Collection;
import java.util.HashSet;

public class SmartXppDriver extends XppDriver
{

	private Collection cdataNodeNames;

	public SmartXppDriver(Collection cdataNodeNames)
	{
		super();
		if (cdataNodeNames == null)
		{
			// A null argument becomes an empty set, so getCdataNodeNames never returns null.
			this.cdataNodeNames = new HashSet();
		}
		else
		{
			this.cdataNodeNames = cdataNodeNames;
		}
	}

	@Override
	public HierarchicalStreamWriter createWriter(Writer out)
	{
		return new CdataPrettyPrintWriter(this, out);
	}

	static Collection getCdataNodeNames(SmartXppDriver xppDriver)
	{
		return xppDriver.cdataNodeNames;
	}

}
