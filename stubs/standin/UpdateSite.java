// Part of the stand-in for the game's resource server (see GameServer): the shell's update files
// under /update/ — the version document (version.xml, Java Properties XML), the resource zips
// 1.zip..N.zip, all.zip and baseall.zip (each holding a small res file and config/version.txt),
// the extra package extall.zip, the APK and the splash pictures pic1.png..picN.png, all made in memory
// at start. GameServer.UPDATE_SETTINGS replaces document values (see there).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class UpdateSite {

	/** Resource version on offer: 1.zip..RES_VERSION.zip. */
	static final int RES_VERSION = 2;
	/** APK version on offer: the app's own versionCode, so no APK download by default. */
	static final int APK_VERSION = 1;
	static final int PIC_COUNT = 2;

	/** File name under /update/ to its bytes. */
	final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	UpdateSite() {
		for (int v = 1; v <= RES_VERSION; v++) {
			files.put(v + ".zip", zip(v, v, v));
		}
		files.put("all.zip", zip(1, RES_VERSION, RES_VERSION));
		files.put("baseall.zip", zip(1, RES_VERSION, RES_VERSION));
		// the extra package holds no config/version.txt: it leaves the resource version as it is
		files.put("extall.zip", zipOf("res/standin_ext.txt", "Gói tài nguyên mở rộng\n"));
		files.put("game.apk", zipOf("standin.txt", "Gói cài đặt thay thế của máy chủ thử nghiệm\n"));
		int[] colours = {0xFF2E7D32, 0xFF1565C0, 0xFFC62828, 0xFF6A1B9A};
		for (int i = 1; i <= PIC_COUNT; i++) {
			files.put("splash/pic" + i + ".png", Png.solid(320, 180, colours[(i - 1) % colours.length]));
		}
	}

	private static byte[] zip(int from, int to, int version) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			for (int v = from; v <= to; v++) {
				zip.putNextEntry(new ZipEntry("res/standin_" + v + ".txt"));
				zip.write(("Tài nguyên của bản " + v + "\n").getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
			zip.putNextEntry(new ZipEntry("config/version.txt"));
			zip.write(String.valueOf(version).getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A zip of the given entries, as name, text, name, text, ... */
	private static byte[] zipOf(String... entries) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
			zip.close();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The version document; hostPort is how the client reached this server (e.g. 127.0.0.1:18080). */
	byte[] versionXml(String hostPort) {
		String host = hostPort.contains(":") ? hostPort.substring(0, hostPort.lastIndexOf(':')) : hostPort;
		String port = hostPort.contains(":") ? hostPort.substring(hostPort.lastIndexOf(':') + 1) : "80";
		String base = "http://" + hostPort + "/update/";
		Properties p = new Properties();
		p.setProperty("allresver", "0");
		p.setProperty("resver", String.valueOf(RES_VERSION));
		p.setProperty("ismaintain", "0");
		p.setProperty("isopen", "1");
		p.setProperty("apkver", String.valueOf(APK_VERSION));
		p.setProperty("section", "1");
		p.setProperty("iver", "100");
		p.setProperty("strmaintain", "Máy chủ đang bảo trì, vui lòng quay lại sau.");
		p.setProperty("stropen", "Máy chủ chưa mở, vui lòng quay lại sau.");
		p.setProperty("apkurl", base + "game.apk");
		p.setProperty("md5apk", md5(files.get("game.apk")));
		p.setProperty("apkurlbase", base + "game.apk");
		p.setProperty("md5apkbase", md5(files.get("game.apk")));
		p.setProperty("resurl", base);
		p.setProperty("allresurl", base + "all.zip");
		p.setProperty("md5allres", md5(files.get("all.zip")));
		p.setProperty("md5res0", "");
		for (int v = 1; v <= RES_VERSION; v++) {
			p.setProperty("md5res" + v, md5(files.get(v + ".zip")));
		}
		p.setProperty("baseresurl", base);
		p.setProperty("baseallresurl", base + "baseall.zip");
		p.setProperty("basemd5allres", md5(files.get("baseall.zip")));
		p.setProperty("baseresver", "0");
		p.setProperty("baseallresver", "0");
		p.setProperty("basemd5res0", "");
		p.setProperty("dirbase", "/xuanqu/lwts/");
		p.setProperty("resdownurl", base);
		p.setProperty("serverip", host);
		p.setProperty("sectionname1", "Máy chủ thử nghiệm");
		p.setProperty("sectionip1", host);
		p.setProperty("sectionstate1", "1");
		p.setProperty("sectionstatestr1", "Tốt");
		p.setProperty("sectionrecommend1", "1");
		p.setProperty("sectionsortid1", "1");
		p.setProperty("uploadip", host);
		p.setProperty("uploadport", port);
		p.setProperty("downloadip", host);
		p.setProperty("downloadport", port);
		p.setProperty("picurl", base + "splash/");
		p.setProperty("picsize", String.valueOf(PIC_COUNT));
		for (int i = 1; i <= PIC_COUNT; i++) {
			p.setProperty("md5pic" + i, md5(files.get("splash/pic" + i + ".png")));
		}
		p.setProperty("extresurl", base + "extall.zip");
		p.setProperty("extmd5", md5(files.get("extall.zip")));
		p.setProperty("extallver", "1");
		p.setProperty("notice", "Chào mừng bạn đến với máy chủ thử nghiệm.");
		p.setProperty("tips", "Mẹo: đăng nhập mỗi ngày để nhận quà.\\nMẹo: kết nối Wi-Fi để tải nhanh hơn.");
		p.putAll(GameServer.UPDATE_SETTINGS);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			p.storeToXML(out, null, "UTF-8");
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
