package cn.fenverel.phone.api.impl;

import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.Writer;
import java.util.Collection;
import java.util.HashSet;

public class SmartXppDriver extends XppDriver
{

	private Collection entries;

	public SmartXppDriver(Collection entries)
	{
		super();
		if (entries == null)
		{
			this.entries = new HashSet();
		}
		else
		{
			this.entries = entries;
		}
	}

	@Override
	public HierarchicalStreamWriter createWriter(Writer out)
	{
		return new CdataPrettyPrintWriter(this, out);
	}

	static Collection getEntries(SmartXppDriver xppDriver)
	{
		return xppDriver.entries;
	}

}
