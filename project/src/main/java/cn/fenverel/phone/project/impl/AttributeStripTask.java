package cn.fenverel.phone.project.impl;

import cn.fenverel.phone.project.impl.regex.RemoveAttributeRegex;

import java.util.concurrent.Callable;

class AttributeStripTask implements Callable<String> {
	final String content;
	final DefaultMediaManager owner;

	AttributeStripTask(final DefaultMediaManager owner, final String content) {
		super();
		this.owner = owner;
		this.content = content;
	}

	@Override
	public String call() {
		String result = this.content;
		if (this.content != null) {
			result = RemoveAttributeRegex.removeAttributes(new InterruptibleCharSequence(this.content));
		}
		return result;
	}
}
