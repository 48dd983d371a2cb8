/*
 * Holds one set of skin settings as public mutable fields and gives every field a default value
 * when an instance is constructed. Callers create an instance, which starts fully populated, and
 * may then overwrite any field directly. The class itself never validates, converts or reads these
 * values. Several string fields hold structured text: tab-separated name lists, a newline-and-pipe
 * table, and HTML templates with ${...} placeholders. That format has to be kept when defaults are
 * edited.
 */
package lucid;

/**
 * The fields are public and not final, so any code holding an instance can change a setting at any
 * time. Nothing keeps values within a range: a negative thumbGap or an empty scaling string is
 * stored as given.
 */
public class SkinModel {

	/**
	 * The constructor assigns the fields in the same order they are declared here, so a reader can
	 * check line by line that each field gets a default.
	 */
	public boolean addAltTags;
	public String afterLast;
	public boolean askTrackingConsent;
	public boolean avoidCDNs;
	public String backgroundAudio;
	public boolean backgroundAudioAutoPlay;
	public boolean backgroundAudioLoop;
	public boolean backgroundAudioRetainPosition;
	public boolean backgroundAudioSlideshowControl;
	public String backgroundColor;
	public String backgroundImageName;
	public String backgroundPattern;
	public String backgroundPos;
	public String backgroundRepeat;
	public String bodyHook;
	public String buttonColor;
	public String buttonTextColor;
	/**
	 * An ordered list of button names kept in a single string, with tab characters rather than
	 * commas as separators.
	 */
	public String buttonsOrder;
	public String captionPlacement;
	public String captionStyle;
	public boolean clickForNext;
	public String controlsBackgroundColor;
	public String controlsOrder;
	public int cookiePolicyStay;
	public String cookiePolicyUrl;
	public String cssHook;
	public boolean debugMode;
	public String descriptionSEOText;
	public boolean downloadNonImages;
	public boolean downloadScaled;
	public String emailSubject;
	public boolean enableKeyboard;
	public boolean enableMouseWheel;
	public String facebookAppId;
	public boolean facebookLike;
	/**
	 * fillHorizontally and fillVertically are ints while maxScale is a double, so fractional fill
	 * values cannot be stored but fractional scales can.
	 */
	public int fillHorizontally;
	public int fillVertically;
	public boolean fixedShapeThumbs;
	public String folderDateSource;
	public String folderImageSize;
	public String folderThumbSize;
	public String fontFamily;
	public String footerContent;
	public String googleAnalytics;
	public String googleApiKey;
	public String googleSiteID;
	public String headHook;
	public String headerContent;
	public String headlineFont;
	public int hideControls;
	public boolean hideWeblocations;
	public String imageCaptionTemplate;
	public String jsHook;
	public String logoName;
	public String mapType;
	public int mapZoom;
	public boolean markFilesNew;
	public double maxScale;
	public String modalWindowsTheme;
	public boolean muteBackgroundAudio;
	public int neighboringItemsOpacity;
	public boolean neverScaleUp;
	public int newDaysCount;
	public String newDaysMark;
	public String newDaysRef;
	public String newDaysText;
	public String panelBackgroundColor;
	public String panelTextColor;
	public String photoDataTemplate;
	public boolean pinItButton;
	public int preloadThumbs;
	public String presets;
	public boolean printImageButton;
	public boolean rightClickProtect;
	public String scaling;
	public boolean shareDigg;
	public boolean shareEmail;
	public boolean shareFacebook;
	public boolean shareLink;
	public boolean shareLinkedin;
	public boolean sharePinterest;
	public boolean shareReddit;
	public boolean shareTumblr;
	public boolean shareTwitter;
	public boolean showBreadcrumbPath;
	public boolean showCookiePolicy;
	public boolean showCounts;
	public boolean showDateInHeader;
	public boolean showDateRange;
	public boolean showDescription;
	public boolean showDownload;
	public boolean showFullscreen;
	public boolean showImageCount;
	public boolean showImageNumbers;
	public boolean showMap;
	public boolean showPhotoData;
	public boolean showPhotoDataLabel;
	public boolean showShare;
	public boolean showTitle;
	public boolean showUpButton;
	public boolean slideshowAuto;
	public double slideshowDelay;
	public boolean supportDoubleclick;
	public String textColor;
	public int thumbGap;
	public String thumbStyle;
	public String titleCaptionTemplate;
	public String titleSEOText;
	public int topNavigationDepth;
	public boolean topNavigationHome;
	public boolean topNavigationIncludeFolders;
	public boolean topNavigationIncludePages;
	public boolean topNavigationIncludeWebLocations;
	public boolean topNavigationVisible;
	public int transitionSpeed;
	public String transitionType;
	public boolean twitterTweet;
	public String uploadPath;
	public boolean useBackgroundImage;
	public boolean useExpiry;
	public boolean useFavicon;
	public boolean useFotomoto;
	public boolean useFullScreen;
	public boolean useMsServer;
	public boolean useRobotsTxt;
	public boolean videoAutoPlay;
	public boolean videoLoop;
	public boolean writeSitemapXml;

	/**
	 * This no-argument constructor is the only constructor, so every instance begins with the
	 * values below rather than Java's zero, false and null field defaults.
	 */
	public SkinModel() {
		//Defaults
		addAltTags = false;
		afterLast = "nextfolder";
		askTrackingConsent = false;
		avoidCDNs = false;
		// Optional text settings default to the empty string instead of null, so code reading them
		// right after construction always gets a String it can call methods on.
		backgroundAudio = "";
		backgroundAudioAutoPlay = false;
		backgroundAudioLoop = true;
		backgroundAudioRetainPosition = true;
		backgroundAudioSlideshowControl = false;
		// Some colours use eight hex digits after the "#" and others, such as buttonTextColor
		// below, use six. Any code parsing these strings must accept both lengths.
		backgroundColor = "#ff333333";
		backgroundImageName = "";
		backgroundPattern = "";
		backgroundPos = "center center";
		backgroundRepeat = "stretch";
		bodyHook = "";
		buttonColor = "#ccffffff";
		buttonTextColor = "#111111";
		// Splitting on "\t" yields six entries: navigation, thumbnails, map, title, social, music.
		buttonsOrder = "navigation\tthumbnails\tmap\ttitle\tsocial\tmusic";
		captionPlacement = "center bottom";
		captionStyle = "dark";
		clickForNext = true;
		controlsBackgroundColor = "#cc000000";
		// Holds the same six names as buttonsOrder but with title before map. The two strings are
		// separate values, so changing one default does not change the other.
		controlsOrder = "navigation\tthumbnails\ttitle\tmap\tsocial\tmusic";
		cookiePolicyStay = 15;
		cookiePolicyUrl = "";
		cssHook = "";
		debugMode = false;
		descriptionSEOText = "";
		downloadNonImages = false;
		downloadScaled = false;
		emailSubject = "";
		enableKeyboard = true;
		enableMouseWheel = true;
		facebookAppId = "";
		facebookLike = false;
		fillHorizontally = 90;
		fillVertically = 100;
		fixedShapeThumbs = false;
		folderDateSource = "cameraDateRange";
		folderImageSize = "1200x400";
		folderThumbSize = "600x420";
		// Escaped double quotes keep multi-word font names such as "Segoe UI" quoted inside the
		// comma-separated list.
		fontFamily = "Segoe, \"Segoe UI\", Tahoma, Geneva, \"Nimbus Sans L\", sans-serif";
		footerContent = "";
		googleAnalytics = "none";
		googleApiKey = "";
		googleSiteID = "";
		headHook = "";
		headerContent = "";
		headlineFont = "Unica One";
		hideControls = 3;
		hideWeblocations = false;
		// The "\n" escapes put real line breaks into the stored HTML. Java does not expand ${...}
		// inside string literals, so ${fileTitle} and ${comment} stay in the field as literal
		// text.
		imageCaptionTemplate = "<div class=\"title\">${fileTitle}</div>\n<div class=\"comment\">${comment}</div>";
		jsHook = "";
		logoName = "";
		mapType = "hybrid";
		mapZoom = 15;
		markFilesNew = false;
		maxScale = 1.4;
		modalWindowsTheme = "auto";
		muteBackgroundAudio = true;
		neighboringItemsOpacity = 5;
		neverScaleUp = false;
		newDaysCount = 0;
		newDaysMark = "icon";
		newDaysRef = "dateTaken";
		newDaysText = "New";
		panelBackgroundColor = "#ee000000";
		panelTextColor = "#cccccc";
		// Each line is one entry. Lines starting with "#" carry labels such as "# Camera", and the
		// others list one or more metadata names separated by "|". For example, "Make" holds one
		// name while "Model|Camera" holds two. Edits must keep every "\n" and "|" separator
		// intact.
		photoDataTemplate = "# Creator & rights\nxmp.dc:creator|photographer|artist|Artist|Owner|Iptc.By-line|xmp.aux:OwnerName|Creator|Xmp.Author|Iptc.IIM/Creator\nxmp.dc:credit|Credit|Iptc.IIM/CreditLine\nxmp.dc:rights|rights|xmp.xmpRights:UsageTerms|Iptc.IIM/Usage Terms\nCopyright|Iptc.Copyright Notice|Iptc.IIM/CopyrightNotice\n# Title\nxmp.dc:title|Xmp.Title|objectName|Iptc.IIM/ObjectName|Xmp.UserComment\nxmp.photoshop:Headline|Headline|Iptc.IIM/Headline\n# Description\nxmp.dc:description|ImageDescription|Xmp.Description|Xmp.Subject|Iptc.IIM/Caption/Abstract\nxmp.photoshop:Category|Category|Iptc.IIM/Category\n# Keywords\nxmp.dc:subject|keywords|Iptc.IIM/Keywords\n# Format\nxmp.dc:format|Xmp.Format\nxmp.dc:identifier|Xmp.Identifier\nXmp.Label\n# Location\nxmp.photoshop:Country|Country|Country/Primary Location|Country/Primary Location Name|Iptc.IIM/Country\nxmp.photoshop:State|Province/State|Iptc.IIM/Province/State\nxmp.photoshop:City|City|Iptc.IIM/City\nSub-location|Iptc.IIM/Sub-Location\n# Camera\noriginalDate|Date/Time Original|Date/Time|CreateDate|ModifyDate\nMake\nModel|Camera\nlens|Lens|Lens Model|Canon makernote.Lens Model|Xmp.Lens-Information|xmp.aux:Lens|Lens Specification\nfocalLength35mm|focusDistance|Focal Length|Focallength\nSubjectDistance\nmeteringMode|Metering Mode\nisoEquivalent|ISO Speed Ratings\nexposureTime|Exposure Time|Shutter Speed Value|ShutterSpeedValue\nAperture Value|aperture|F-Number|FNumber|Aperturevalue\nExposure Bias Value\nExposure Program|Exposureprogram|Exposure Mode\nXmp.SceneType\nWhite Balance|WhiteBalance\nXmp.ColorSpace\nXmp.LightSource\nflash|Flash\nresolution";
		pinItButton = false;
		preloadThumbs = 20;
		presets = "Title + Comment";
		printImageButton = false;
		rightClickProtect = false;
		scaling = "fill";
		shareDigg = false;
		shareEmail = true;
		shareFacebook = false;
		shareLink = true;
		shareLinkedin = false;
		sharePinterest = false;
		shareReddit = false;
		shareTumblr = false;
		shareTwitter = false;
		showBreadcrumbPath = false;
		showCookiePolicy = false;
		showCounts = true;
		showDateInHeader = true;
		showDateRange = true;
		showDescription = true;
		showDownload = false;
		showFullscreen = false;
		showImageCount = true;
		showImageNumbers = false;
		showMap = false;
		showPhotoData = false;
		showPhotoDataLabel = true;
		showShare = true;
		showTitle = true;
		showUpButton = true;
		slideshowAuto = false;
		// slideshowDelay is a double, so the integer literal 3 is widened to 3.0 on assignment.
		slideshowDelay = 3;
		supportDoubleclick = false;
		textColor = "#cccccc";
		thumbGap = 1;
		thumbStyle = "masonry";
		// Like imageCaptionTemplate, this mixes HTML with ${title}, ${folderModDate} and
		// ${description} placeholders that remain literal text in the field.
		titleCaptionTemplate = "<h1>${title}</h1>\n<span class=\"date\">${folderModDate}</span>\n<div class=\"description\">${description}</div>";
		titleSEOText = "";
		topNavigationDepth = 4;
		topNavigationHome = true;
		topNavigationIncludeFolders = true;
		topNavigationIncludePages = true;
		topNavigationIncludeWebLocations = false;
		topNavigationVisible = false;
		transitionSpeed = 1000;
		transitionType = "kenburns";
		twitterTweet = false;
		uploadPath = "";
		useBackgroundImage = true;
		useExpiry = false;
		useFavicon = true;
		useFotomoto = false;
		useFullScreen = false;
		useMsServer = false;
		useRobotsTxt = false;
		videoAutoPlay = false;
		videoLoop = false;
		// Any field added after writeSitemapXml needs its own assignment here. Otherwise it keeps
		// Java's default of false, 0 or null instead of a chosen value.
		writeSitemapXml = false;
	}

}
