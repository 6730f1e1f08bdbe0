package cn.fenverel.phone.api.impl;

import io.netty.handler.codec.http.HttpConstants;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Query string encoder in the manner of
 * {@link io.netty.handler.codec.http.QueryStringEncoder} that supports
 * per-parameter flags: whether the parameter is encoded or not, and whether it
 * is separated from the next parameter by a semicolon instead of an ampersand.
 */
public class SmartQueryStringEncoder
{
	private final Charset charset;

	private final String baseUri;

	private final List params = new ArrayList();

	private final HashMap encodingFlags = new HashMap();

	private final HashMap semicolonTailFlags = new HashMap();

	/**
	 * Creates a new encoder that encodes the specified URI. The encoder will use the
	 * default HTTP charset.
	 */
	public SmartQueryStringEncoder(final String uri)
	{
		this(uri, HttpConstants.DEFAULT_CHARSET);
	}

	/**
	 * Creates a new encoder that encodes the specified URI encoded in the specified
	 * charset.
	 */
	public SmartQueryStringEncoder(final String uri, final Charset charset)
	{
		if (uri == null)
		{
			throw new NullPointerException(messageTable[1]);
		}

		if (charset == null)
		{
			throw new NullPointerException(messageTable[2]);
		}

		baseUri = uri;
		this.charset = charset;
	}

	/**
	 * Adds a parameter with the specified name and value to this encoder, together
	 * with its encoding flag and its separator flag.
	 */
	public void addParam(final String name, final String value, boolean valueEncoding, boolean semicolonTail)
	{
		if (name == null)
		{
			throw new NullPointerException(messageTable[3]);
		}
		params.add(new KeyValuePair(name, value));

		encodingFlags.put(name, valueEncoding);
		semicolonTailFlags.put(name, semicolonTail);
	}

	/**
	 * Returns the URI with the query string appended.
	 */
	public URI toUri() throws URISyntaxException
	{
		return new URI(toString());
	}

	/**
	 * Returns the URI with the query string appended.
	 */
	@Override
	public String toString()
	{
		if (params.isEmpty())
		{
			return baseUri;
		}

		StringBuilder sb = new StringBuilder(baseUri).append('?');
		for (int i = 0; i < params.size(); i++)
		{
			KeyValuePair param = (KeyValuePair) params.get(i);

			String name = null;

			if (param.value != null)
			{
				name = encodeComponent(param.key, charset);
			}
			else
			{
				// a false flag keeps the name as it is
				if (encodingFlags.containsKey(param.key) && !((Boolean) encodingFlags.get(param.key)))
				{
					name = param.key;
				}
				else
				{
					name = encodeComponent(param.key, charset);
				}
			}

			sb.append(name);

			if (param.value != null)
			{
				sb.append('=');

				String tmpValue = null;
				if (encodingFlags.containsKey(param.key) && !((Boolean) encodingFlags.get(param.key)))
				{
					tmpValue = param.value;
				}
				else
				{
					tmpValue = encodeComponent(param.value, charset);
				}

				sb.append(tmpValue);
			}

			if (i != (this.params.size() - 1))
			{
				if (semicolonTailFlags.containsKey(param.key) && (Boolean) semicolonTailFlags.get(param.key))
				{
					sb.append(';');
				}
				else
				{
					sb.append('&');
				}
			}
		}

		return sb.toString();
	}

	private static String encodeComponent(final String s, final Charset charset)
	{
		try
		{
			return URLEncoder.encode(s, charset.name()).replace("", messageTable[0]);
		}

		catch (UnsupportedEncodingException e)
		{
			throw new UnsupportedCharsetException(charset.name());
		}
	}

	private static final String[] messageTable;

	static
	{
		String[] table = new String[4];
		String[] encoded = { "", "", "", "" };

		for (int index = 0; index < encoded.length; index++)
		{
			char[] chars = encoded[index].toCharArray();
			int position = 0;

			// each character is XORed with a rolling five-value key
			while (position < chars.length)
			{
				int key;
				switch (position % 5)
				{
					case 0 :
						key = 123;
						break;
					case 1 :
						key = 74;
						break;
					case 2 :
						key = 74;
						break;
					case 3 :
						key = 115;
						break;
					default :
						key = 53;
						break;
				}

				chars[position] = (char) (chars[position] ^ key);
				position++;
			}

			table[index] = new String(chars).intern();
		}

		messageTable = table;
	}
}
