/*
 * Reads a configuration XML document through SAX callbacks and copies the text of each recognised
 * element into static setters on Configs. startElement records the current element's local name in
 * tagName, and characters dispatches the text by that name. endElement clears tagName, so text
 * after a closing tag is skipped. An updateurl_list element starts a fresh list, and each later
 * updateurl entry is appended to it.
 */
package com.prirotor.hunter.update.util;

import com.prirotor.hunter.update.Configs;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxXmlContentHandler extends DefaultHandler {

	/**
	 * Local name of the most recently opened element. It is null after any closing tag until the
	 * next start tag.
	 */
	private String tagName;

	public void startDocument() throws SAXException {
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {

		if (tagName != null) {
			String data = new String(ch, start, length);

			if (tagName.equals("channelid")) {
				Configs.setChannelid(data);
			}

			if (tagName.equals("gameid")) {
				Configs.setGameid(data);
			}
			if (tagName.equals("cpid")) {
				Configs.setCpid(data);
			}
			if (tagName.equals("sdkid")) {
				// Only sdkid and releaseversion trim before parsing. For istonetapn, checkcmapn
				// and checkpatch, text such as " 1" throws NumberFormatException, which propagates
				// out of the handler.
				Configs.setSdkid(Integer.parseInt(data.trim()));
			}

			if (tagName.equals("releaseversion")) {
				Configs.setReleaseVersion(Integer.parseInt(data.trim()));
			}

			if (tagName.equals("ucloginurl")) {
				Configs.UCExtraConfig.setLoginUrl(data);
			}

			if (tagName.equals("loginmode")) {
				Configs.UCExtraConfig.setLoginMode(data);
			}

			if (tagName.equals("istonetapn")) {
				Configs.setIsToNetAPN(Integer.parseInt(data));
			}
			if (tagName.equals("sdkcpid")) {
				Configs.setSdkCPid(data);
			}

			if (tagName.equals("sdkgameid")) {
				Configs.setSdkGameid(data);
			}
			if (tagName.equals("updateurl")) {
				Configs.setUpdateURL(data);
			}

			// 更新地址二
			if (tagName.equals("updateurl2")) {
				Configs.setUpdateURL2(data);
			}
			if (tagName.equals("logurl")) {
				Configs.setLogURL(data);
			}

			if (tagName.equals("checkcmapn")) {
				Configs.setCheckcmapn(Integer.parseInt(data));
			}

			if (tagName.equals("luntanurl")) {
				// Every "%00" in the text becomes "&", so "a?x=1%00y=2" is stored as "a?x=1&y=2".
				data = data.replace("%00", "&");
				Configs.setLuntanURL(data);
			}
			if(tagName.equals("accountchannel")) {
				Configs.setAccountchannel(data);
			}
			if(tagName.equals("alipayurl")){
				Configs.setAlipayUrl(data);
			}
			if (tagName.equals("alipayresulturl")) {
				Configs.setAlipayResultUrl(data);
			}
			if (tagName.equals("cardpayurl")) {
				Configs.setCardPayUrl(data);
			}

			if (tagName.equals("subchannel")) {
				Configs.setSubChannel(data);
			}
			
			if (tagName.equals("checkpatch")) {				
				Configs.setCheckPatch(Integer.parseInt(data));
			}

			if (tagName.equals("sdk_subchannel")) {
				Configs.setSdk_subChannel(data);
			}

			if (tagName.equals("sdkchannelid")) {
				Configs.setSdkChannelId(data);
			}

			// BR充值url
			if (tagName.equals("brpayurl")) {
				Configs.setBrPayUrl(data);
			}

			if (tagName.equals("notifyurl")) {
				Configs.setNotifyurl(data);
			}
			if (tagName.equals("userActionUrl")) {
				Configs.setUserActionUrl(data);
			}
			if (tagName.equals("noticeUrl")) {
				Configs.setNoticeUrl(data);
			}
			
			// 版本检查ip
			if (tagName.equals("updateurl_ip")) {
				System.out.println("版本检查url_ip:" + data);
				Configs.setUpdateUrlIp(data);
			}
			
			// 版本检测地址三
			if (tagName.equals("updateurl3")) {
				Configs.setUpdateURL3(data);
			}
			

			// Each updateurl element overwrites the single update URL set above, so the last one
			// read wins. It is also appended to the list created when updateurl_list opened.
			if (tagName.equals("updateurl")) {
				System.out.println("url域名:" + data);
				Configs.updateURL_list.add(data);
			}



		}
	}

	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (localName.equals("config")) {
		}

		if (localName.equals("updateurl_list")) {
			System.out.println("开始解析url域名集合");
			// Replacing the list here drops entries from any earlier parse before the updateurl
			// entries are added.
			Configs.updateURL_list = new ArrayList<String>();
		}

		tagName = localName;
	}

	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (localName.equals("config")) {
			System.out.println("解析结尾。");

		}
		if (localName.equals("updateurl_list")) {
			System.out.println("版本检查域名url解析结束。");
		}

		// Clearing the name here means whitespace between sibling elements matches no tag in
		// characters.
		tagName = null;
	}
}
