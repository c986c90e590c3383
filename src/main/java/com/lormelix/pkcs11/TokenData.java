/*
 * Holds a slot number, an IAIK Token and a Hashtable of certificates keyed by string, and reads
 * from them on demand. The token name is read from the token each call. The certificate count and
 * single-certificate lookup treat a null table as empty, and getTokenName and getCertHex return
 * null instead of throwing.
 */
package com.lormelix.pkcs11;

import com.lormelix.utils.BaseUtil;

import iaik.pkcs.pkcs11.Token;

import java.security.cert.X509Certificate;
import java.util.Hashtable;

public class TokenData
{
	private int m_nSlot;
	private String m_tokName;
	private Hashtable m_certs;
	private Token m_tok;

	public TokenData( int slot, Token tok, Hashtable certs )
	{
		m_nSlot = slot;
		m_tok = tok;
		m_certs = certs;
	}

	public int getSlotId()
	{
		return m_nSlot;
	}

	public Token getToken()
	{
		return m_tok;
	}

	public String getTokenName()
	{
		try
		{
			// Reads the label from fresh token info each time, so changes on the token show up
			// without resetting the token.
			return m_tok.getTokenInfo().getLabel();
		}
		catch ( Exception ex )
		{
			System.err.println( "Error reading token name: " + ex );
			return null;
		}
	}

	public int getNumCerts()
	{
		return ( m_certs!=null?m_certs.size():0 );
	}

	public Hashtable getCerts()
	{
		return m_certs;
	}

	public X509Certificate getCert( String key )
	{
		if ( m_certs != null )
		{
			// A stored value that is not an X509Certificate makes this cast throw.
			return (X509Certificate)m_certs.get( key );
		}

		return null;
	}

	public String getCertHex( String key )
	{
		try
		{
			X509Certificate cert = getCert( key );
			if ( cert == null )
			{
				return null;
			}

			// Hex form of the certificate's DER encoding; encoding or cast failures are caught
			// below and give null.
			return BaseUtil.bin2hex( cert.getEncoded() );
		}
		catch ( Exception ex )
		{
			return null;
		}
	}

	public void setSlotId( int slot )
	{
		m_nSlot = slot;
	}

	public void setToken( Token tok )
	{
		m_tok = tok;
	}

	public void setCerts( Hashtable certs )
	{
		m_certs = certs;
	}

}
