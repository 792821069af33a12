/*
 * Builds one Plucker document by draining a queue seeded with the provider's root URI and the
 * provider's own entries. Plain-text pages become text records line by line. HTML pages are parsed
 * by NekoHTML through SimpleLinkProcessor into an HTMLSerializer, and the link processor appends
 * discovered pages and images to this encoder's own lists, so the page queue grows while it is
 * being drained. Image URIs are held back and encoded after the page loop ends, scaled to at most
 * 300 pixels wide and split into segments when large. Once records are added, document metadata is
 * set and the document is written.
 */
package com.tallelin.spider;

import com.tallelin.html.NekoHtmlReader;
import com.tallelin.io.IOUtil;
import com.tallelin.palm.bitmap.BitmapInfo;
import com.tallelin.palm.bitmap.BitmapOutput;
import com.tallelin.util.URIUtil;
import com.tallelin.xml.AbstractXMLReader;
import com.lmf.jpluck.plucker.CompositeImageRecord;
import com.lmf.jpluck.plucker.Document;
import com.lmf.jpluck.plucker.ImageRecord;
import com.lmf.jpluck.plucker.LinkableRecord;
import com.lmf.jpluck.plucker.Paragraph;
import com.lmf.jpluck.plucker.TableOfContentsRecord;
import com.lmf.jpluck.plucker.TextRecord;
import com.lmf.jpluck.plucker.parsing.html.HTMLSerializer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ImagingOpException;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.thebedells.shelfserver.cleansing.ContentProcessor;
import org.thebedells.shelfserver.cleansing.PluckerProvider;
import org.thebedells.shelfserver.model.BookMetadataModel;
import org.thebedells.shelfserver.util.Closer;
import org.thebedells.shelfserver.util.FileIdentifier;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*
 * Spiders the documents supplied by a PluckerProvider and encodes them, together with
 * their images, into a single Plucker document.
 */
public class SimplePluckerEncoder implements ContentProcessor
{
    /**
     * The constructor's second argument is passed through as given; records accumulate here until
     * process() writes the document.
     */
    private final Document m_pluckerDocument;

    /**
     * A FIFO queue: process() takes from index 0 while SimpleLinkProcessor appends to the end, so
     * pages are visited in discovery order.
     */
    private final ArrayList<URI> m_queue = new ArrayList<URI>();

    /**
     * Filled by the page loop, for URIs with an image extension, and by SimpleLinkProcessor, for
     * img sources; drained only after the page loop.
     */
    private final ArrayList<URI> m_imageQueue = new ArrayList<URI>();

    /**
     * URIs already encoded, stored without fragments, so pages and images share one duplicate
     * check by URI equality.
     */
    private final ArrayList<URI> m_encoded = new ArrayList<URI>();

    private final PluckerProvider m_finder;

    private final String m_destCharEncoding = "UTF-8";

    /**
     * Because this is above 4, addImage takes its int-per-pixel row branch.
     */
    private final int m_bitsPerPixel = 16;

    private final boolean m_bIncludeFullsizeImage = true;

    private SpiderDepthEnum m_spiderDepth = SpiderDepthEnum.DEEP;

    private final int m_imageMaxWidth = 300;

    /**
     * Not anchored at the start, so a file URI nested inside another scheme also matches.
     */
    private static final Pattern FILE_URL_PATTERN = Pattern.compile( ".*file:/.+", Pattern.CASE_INSENSITIVE );
    private static final Pattern HTTP_URL_PATTERN = Pattern.compile( "https?://.+", Pattern.CASE_INSENSITIVE );
    private static final Pattern MAILTO_URL_PATTERN = Pattern.compile( "mailto:.+", Pattern.CASE_INSENSITIVE );
    private static final Pattern PREFIXED_URI_PATTERN = Pattern.compile( "^[a-z0-9]+:.*", Pattern.CASE_INSENSITIVE );

    private static final Logger s_logger = LoggerFactory.getLogger( SimplePluckerEncoder.class.getName() );

    private List<String> m_chapterSplitTags;

    private boolean m_bIncludeToC = false;

    /**
     * Holds a value only while process() runs on that thread.
     */
    private static final ThreadLocal<SimplePluckerEncoder> THREAD_ENCODER = new ThreadLocal<SimplePluckerEncoder>();

    /**
     * Get the current Plucker encoder. The encoder will be available via a thread local during the {@link #process(OutputStream)} method.
     * 
     * @return the encoder
     */
    public static SimplePluckerEncoder get()
    {
        return THREAD_ENCODER.get();
    }

    /**
     * Create a new content encoder
     * 
     * @param p_finder the content provider used to retrieve content to be encoded
     */
    public SimplePluckerEncoder( PluckerProvider p_finder )
    {
        m_pluckerDocument = new Document( p_finder.getName(), 2 );
        // The root goes first so it is the first document taken by process(), which is how the
        // depth rules identify it. A missing root is not queued; process() gives the book a home.
        if ( p_finder.getRootUri() != null )
        {
            m_queue.add( p_finder.getRootUri() );
        }
        p_finder.populateQueue( m_queue );
        m_finder = p_finder;
    }

    public String getUriRelativeToRoot( String p_uri )
    {
        // Without a root there is no directory to strip, and the URI is returned unchanged.
        if ( m_finder.getRootUri() == null )
        {
            return p_uri;
        }
        // Both sides are normalised to the single-slash file form so that the string comparisons
        // below line up.
        String sRelativeRootUri = m_finder.getRootUri().toString().replace( "file:///", "file:/" );
        int nLastRootIdx = sRelativeRootUri.lastIndexOf( '/' );

        if ( nLastRootIdx > 0 )
        {
            // trim any filename
            sRelativeRootUri = sRelativeRootUri.substring( 0, nLastRootIdx );

            String sRet = p_uri.replace( "file:///", "file:/" );

            /*
             * This will attempt to return the relative path from the given root directory. It does not handle
             * -/../- relative paths.
             */
            String sWork = sRet;
            while ( sWork.contains( "/" ) )
            {
                // Climbs one directory per pass; the loop stops when only a leading slash, or
                // none, is left.
                int nLastIdx = sWork.lastIndexOf( '/' );
                if ( nLastIdx <= 0 )
                {
                    break;
                }
                sWork = sWork.substring( 0, nLastIdx );
                if ( sRelativeRootUri.equals( sWork ) )
                {
                    sRet = sRet.substring( sWork.length() );
                    if ( sRet.startsWith( "/" ) )
                    {
                        sRet = sRet.substring( 1 );
                    }
                    break;
                }
            }

            return sRet;
        }
        return p_uri;
    }

    /**
     * Creates a new Plucker document according to the settings of this encoder
     * 
     * @param p_out The stream to write the document to
     * @throws IOException if an error occurs reading or writing the document
     */
    public void process( OutputStream p_out ) throws IOException
    {
        THREAD_ENCODER.set( this );
        // Becomes true after the first page is encoded, text or HTML; from then on, only DEEP lets
        // further pages in.
        boolean bHasQueuedRoot = false;
        try
        {
            while ( m_queue.size() > 0 )
            {
                URI uri = m_queue.get( 0 );
                m_queue.remove( 0 );

                s_logger.debug( "Processing URI: " + uri.toString() );

                // Dropping the fragment makes "a.html#s1" and "a.html" the same entry for the
                // duplicate check; if removal fails, the URI is skipped.
                if ( uri.getFragment() != null )
                {
                    try
                    {
                        uri = URIUtil.removeAnchor( uri );
                        s_logger.debug( "Ammended URI: " + uri.toString() );
                    }
                    catch ( URISyntaxException ex )
                    {
                        if ( uri.getScheme() != null )
                        {
                            s_logger.warn( "Invalid URI: " + uri );
                        }
                        continue;
                    }
                }

                if ( m_encoded.indexOf( uri ) >= 0 )
                {
                    s_logger.debug( "Skipping duplicate URI: " + uri.toString() );
                    continue;
                }

                // http and https links are dropped unless the provider handles external URLs, and
                // mailto links are always dropped.
                if ( ( !m_finder.handlesExternalUrls() && HTTP_URL_PATTERN.matcher( uri.toString() ).matches() ) || ( MAILTO_URL_PATTERN.matcher( uri.toString() ).matches() ) )
                {
                    continue;
                }

                String sUriString = uri.toString();

                // Other schemes are dropped unless the provider handles external URLs or the URI
                // is a file URI; scheme-less relative URIs continue.
                if ( !m_finder.handlesExternalUrls() && !FILE_URL_PATTERN.matcher( sUriString ).matches() && PREFIXED_URI_PATTERN.matcher( sUriString ).matches() )
                {
                    if ( !"/".equals( uri.getSchemeSpecificPart() ) && !"javascript".equals( uri.getScheme() ) )
                    {
                        s_logger.info( "Unsupported URI: " + uri );
                    }
                    continue;
                }

                // Takes the text after the last dot, such as "PNG" from "x/a.PNG"; a URI with no
                // dot yields the whole string.
                String sExt = sUriString.substring( sUriString.lastIndexOf( '.' ) + 1 );

                if ( m_finder.shouldIncludeUri( uri, false ) )
                {
                    // The plain-text test comes before the image test, so a URI the provider calls
                    // plain text is never queued as an image.
                    if ( m_finder.isUriPlainText( uri ) && ( !bHasQueuedRoot || ( m_spiderDepth == SpiderDepthEnum.DEEP ) ) )
                    {
                        addTextRecord( uri );
                        m_encoded.add( uri );
                        bHasQueuedRoot = true;
                    }
                    else if ( FileIdentifier.isImageExtension( sExt ) && ( m_spiderDepth != SpiderDepthEnum.NONE ) )
                    {
                        // images are skipped when the spider depth is NONE
                        m_imageQueue.add( uri );
                    }
                    else
                    {
                        // after the root, pages are only included when spidering deep
                        if ( !bHasQueuedRoot || ( m_spiderDepth == SpiderDepthEnum.DEEP ) )
                        {
                            try
                            {
                                addHtmlRecord( uri );
                                m_encoded.add( uri );
                                bHasQueuedRoot = true;
                            }
                            catch ( SAXException ex )
                            {
                                // Only the message is kept, and the exception ends the whole
                                // process() run.
                                throw new IOException( ex.getMessage() );
                            }
                        }
                    }
                }
            }

            // SimpleLinkProcessor queues img sources even at NONE, so this guard is what drops
            // them.
            if ( m_spiderDepth != SpiderDepthEnum.NONE )
            {
                for ( URI u : m_imageQueue )
                {
                    s_logger.debug( "Encoding Image URI: " + u );

                    if ( u.getFragment() != null )
                    {
                        try
                        {
                            u = URIUtil.removeAnchor( u );
                            s_logger.debug( "Ammended URI: " + u.toString() );
                        }
                        catch ( URISyntaxException ex )
                        {
                            if ( u.getScheme() != null )
                            {
                                s_logger.warn( "Invalid URI: " + u );
                            }
                            continue;
                        }
                    }

                    // Skips URIs already encoded as pages as well as repeats within the image
                    // queue.
                    if ( m_encoded.indexOf( u ) >= 0 )
                    {
                        continue;
                    }
                    addImageRecord( u );
                    m_encoded.add( u );
                }
            }

            // default root when not set
            URI rootUri = m_finder.getRootUri();
            if ( rootUri == null )
            {
                s_logger.warn( "Root document has null uri?" );
                try
                {
                    // Gives "file:/" so the document still has a home record name.
                    rootUri = new URI( "file", "/", null );
                }
                catch ( URISyntaxException ex )
                {
                    // ignored
                }
            }
            if ( rootUri != null )
            {
                m_pluckerDocument.setHome( rootUri.toString() );
            }

            m_pluckerDocument.setName( m_finder.getName() );
            m_pluckerDocument.setTitle( m_finder.getBookMeta().getTitle() );
            m_pluckerDocument.setAuthor( m_finder.getBookMeta().getAuthor() );
            m_pluckerDocument.setCategories( new String[] { "Unfiled" } );

            m_pluckerDocument.setDefaultLinkColor( Color.BLUE );
            m_pluckerDocument.setUnresolvedLinkColor( Color.RED );
            m_pluckerDocument.setRemoveUnresolvedLinks( false );
            m_pluckerDocument.setIncludeURIInfo( true );

            m_pluckerDocument.setBackup( false );
            m_pluckerDocument.setLaunchable( false );

            // Written only after every record has been added above.
            m_pluckerDocument.write( p_out );
        }
        finally
        {
            // Cleared in finally, so get() returns null after process() ends, even if it threw.
            THREAD_ENCODER.set( null );
        }
    }

    protected void addTextRecord( URI p_uri ) throws IOException
    {
        TextRecord textRecord = new TextRecord( p_uri.toString(), m_destCharEncoding );

        LineNumberReader rdr = new LineNumberReader( new InputStreamReader( m_finder.getInputStreamForUri( p_uri ), m_finder.getCharEncodingForUri( p_uri ) ) );

        try
        {
            /*
             * The first http:// URL in a line is written as a link to that URL, amid the line's other
             * text; empty lines start a new paragraph, and long paragraphs are split to keep each one
             * within a record.
             */
            String line;
            Paragraph paragraph = textRecord.addParagraph( 2 );
            while ( ( line = rdr.readLine() ) != null )
            {
                if ( line.length() == 0 )
                {
                    paragraph = textRecord.addParagraph( 2 );
                }
                else
                {
                    // see if line has URL, grep style
                    int start = line.indexOf( "http://" );
                    if ( start > -1 )
                    {
                        int end = line.indexOf( ' ', start );
                        if ( end == -1 )
                        {
                            end = line.length();
                        }
                        String url = line.substring( start, end );
                        paragraph.addPreformattedText( line.substring( 0, start ) );
                        paragraph.addLinkStart( url );
                        paragraph.addPreformattedText( url );
                        paragraph.addLinkEnd();
                        paragraph.addPreformattedText( line.substring( end ) );
                    }
                    else
                    {
                        paragraph.addPreformattedText( line );
                    }
                    // Once a paragraph reaches 15000, no newline is added, and the following lines
                    // go into a fresh paragraph.
                    if ( paragraph.getSize() < 15000 )
                    {
                        paragraph.addNewline();
                    }
                    else
                    {
                        paragraph = textRecord.addParagraph( 0 );
                    }
                }
            }
        }
        finally
        {
            IOUtil.close( rdr );
        }

        m_pluckerDocument.addRecord( textRecord );
    }

    /**
     * When the provider has no input source, nothing is added, yet process() still marks the URI
     * encoded and counts it as the first page.
     */
    protected void addHtmlRecord( URI p_uri ) throws IOException, SAXException
    {
        InputSource inputSource = m_finder.getInputSourceForUri( p_uri );
        if ( inputSource == null )
        {
            // this uri is not processable
            System.err.println( "No document found for URI " + p_uri );
            return;
        }

        AbstractXMLReader reader = new NekoHtmlReader();
        // The source's declared encoding becomes the parser default, and the feature below stops
        // the scanner switching to a charset named inside the page.
        if ( inputSource.getEncoding() != null )
        {
            reader.setProperty( "http://cyberneko.org/html/properties/default-encoding", inputSource.getEncoding() );
        }
        reader.setFeature( "http://cyberneko.org/html/features/scanner/ignore-specified-charset", true );
        reader.setFeature( "http://cyberneko.org/html/features/scanner/normalize-attrs", true );

        // create text record
        TextRecord textRecord = new TextRecord( p_uri.toString(), m_destCharEncoding );

        // create serializer
        HTMLSerializer htmlSerializer = new HTMLSerializer( textRecord );
        // At NONE the serializer leaves images out, matching the skipped image loop in process().
        htmlSerializer.setIncludeImages( m_spiderDepth != SpiderDepthEnum.NONE );
        htmlSerializer.setSplitOnTags( m_chapterSplitTags );

        // create link processor
        ContentHandler linkProcessor = new SimpleLinkProcessor( htmlSerializer, p_uri, m_queue, m_imageQueue );

        // perform parsing
        inputSource.setSystemId( p_uri.toString() );
        reader.setContentHandler( linkProcessor );
        reader.parse( inputSource );

        // If parse() throws, the record is not added.
        m_pluckerDocument.addRecord( textRecord );

        // The serializer's entries are read only after parsing, once it has seen the whole page.
        if ( isIncludeToC() )
        {
            // add toc entries
            ArrayList<HTMLSerializer.HtmlToCEntry> tocEntries = htmlSerializer.getTocEntries();
            if ( ( tocEntries != null ) && ( tocEntries.size() > 0 ) )
            {
                TableOfContentsRecord toc = m_pluckerDocument.getTableOfContents();
                for ( HTMLSerializer.HtmlToCEntry ent : tocEntries )
                {
                    toc.addEntry( ent.getName(), ent.getDest().getLink(), ent.getIndentLevel() );
                }
            }
        }
    }

    protected void addImageRecord( URI p_uri ) throws IOException
    {
        // Unlike the page loop, this check passes true as the second argument.
        if ( !m_finder.shouldIncludeUri( p_uri, true ) )
        {
            return;
        }

        // Every failure below, such as no stream, an unreadable format (ImageIO.read returns null)
        // or a read error, returns without adding a record, and the stream is closed on every
        // path.
        BufferedImage image = null;
        InputStream in = null;
        try
        {
            in = m_finder.getInputStreamForUri( p_uri );
            if ( in == null )
            {
                return;
            }
            try
            {
                image = ImageIO.read( in );
            }
            catch ( IllegalArgumentException ex )
            {
                s_logger.warn( "Error decoding image: " + ex.getMessage() );
                s_logger.debug( "Error decoding image", ex );
            }
            if ( image == null )
            {
                return;
            }
        }
        catch ( IOException ex )
        {
            s_logger.warn( "Error adding image record to plucker: " + ex.getMessage() );
            return;
        }
        finally
        {
            Closer.close( in );
        }

        // The int branch in addImage needs int pixels; convertImage paints onto white, so
        // transparent areas come out white.
        if ( image.getType() != BufferedImage.TYPE_INT_RGB )
        {
            image = convertImage( image, BufferedImage.TYPE_INT_RGB );
        }

        int width = image.getWidth();
        int height = image.getHeight();

        // Keeps the aspect ratio; for example, 1200x800 becomes 300x200, and 3000x5 gives 0.5,
        // truncated to 0, then raised to 5.
        if ( image.getWidth() > m_imageMaxWidth )
        {
            width = m_imageMaxWidth;
            height = (int)( image.getHeight() * ( (double)width / image.getWidth() ) );

            // scaling a very wide, flat image can produce a height of zero
            if ( height == 0 )
            {
                height = 5;
            }
        }

        final int FULL_SIZE_IMAGE_MIN_DIFF = 40;

        // The unscaled copy is stored only when scaling removes more than 40 pixels of width,
        // stored under uri + ".alternate", which the scaled image names as its alternate.
        String sAlternateUri = null;
        // For example, 1200 scaled to 300 drops 900 pixels and stores the full copy; 320 to 300
        // drops only 20 and stores none.
        if ( m_bIncludeFullsizeImage && ( ( image.getWidth() - width ) > FULL_SIZE_IMAGE_MIN_DIFF ) )
        {
            sAlternateUri = p_uri.toString() + ".alternate";
            addImage( image, sAlternateUri, null, m_bitsPerPixel );
        }

        // scale image using AffineTransformOp

        double scaleFactorX = (double)width / image.getWidth();
        double scaleFactorY = (double)height / image.getHeight();

        // A standard "good quality/speed" hints map.
        HashMap<RenderingHints.Key, Object> hintsMap = new HashMap<RenderingHints.Key, Object>();
        hintsMap.put( RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY );
        hintsMap.put( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        hintsMap.put( RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY );
        hintsMap.put( RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE );
        hintsMap.put( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC );
        hintsMap.put( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );

        BufferedImage newImage = null;
        try
        {
            RenderingHints hints = new RenderingHints( hintsMap );
            AffineTransformOp op = new AffineTransformOp( AffineTransform.getScaleInstance( scaleFactorX, scaleFactorY ), hints );

            // Checked before the costly filter; an interrupted thread stops the whole document,
            // and keeps its interrupt status.
            if ( Thread.currentThread().isInterrupted() )
            {
                // stop
                throw new InterruptedIOException( "Interrupted while encoding " + p_uri );
            }

            // The destination keeps the source's RGB type for addImage.
            newImage = new BufferedImage( width, height, image.getType() );
            newImage = op.filter( image, newImage );
        }
        catch ( ImagingOpException ex )
        {
            // workaround: if for some reason op.filter fails, proceed to use original image
            newImage = image;
            s_logger.warn( "Error resizing image: " + ex.getLocalizedMessage() );
            s_logger.debug( "Error resizing image", ex );
        }

        // add image
        addImage( newImage, p_uri.toString(), sAlternateUri, m_bitsPerPixel );
    }

    private static BufferedImage convertImage( BufferedImage p_image, int p_type )
    {
        int width = p_image.getWidth();
        int height = p_image.getHeight();
        BufferedImage newImage = new BufferedImage( width, height, p_type );
        Graphics2D graphics = newImage.createGraphics();
        graphics.setBackground( Color.WHITE );
        graphics.clearRect( 0, 0, width, height );
        graphics.drawImage( p_image, null, 0, 0 );
        graphics.dispose();
        return newImage;
    }

    /**
     * Packs the image row by row into a bitmap; results under 60000 bytes become one record, and
     * larger ones become horizontal strips under one composite record.
     */
    private void addImage( BufferedImage p_image, String p_uri, String p_alternateUri, int p_bpp ) throws IOException
    {
        ByteArrayOutputStream outByteStream = null;
        try
        {
            int width = p_image.getWidth();
            int height = p_image.getHeight();
            outByteStream = new ByteArrayOutputStream();
            BitmapInfo bitmapInfo = new BitmapInfo( width, height, p_bpp );
            BitmapOutput output = new BitmapOutput( outByteStream, bitmapInfo );
            WritableRaster raster = p_image.getRaster();
            if ( p_bpp <= 4 )
            {
                // Used only for 4 bits per pixel or fewer.
                byte[] data = new byte[width];
                for ( int y = 0; y < height; y++ )
                {
                    output.writeRow( (byte[])raster.getDataElements( 0, y, width, 1, data ) );
                }

            }
            else
            {
                int[] data = new int[width];
                for ( int y = 0; y < height; y++ )
                {
                    int[] tmp = (int[])raster.getDataElements( 0, y, width, 1, data );
                    if ( tmp != data )
                    {
                        System.out.println( "Return was different, len = " + tmp.length );
                    }
                    output.writeRow( tmp );
                }
            }
            outByteStream.flush();
            byte[] imgBytes = outByteStream.toByteArray();
            // The bytes are already copied into imgBytes, so the buffer can be cleared.
            outByteStream.reset();

            // determine if we need segments
            int maxBytes = 60000;
            if ( output.getSize() < maxBytes )
            {
                LinkableRecord record = new ImageRecord( p_uri, bitmapInfo, imgBytes, 0, output.getSize() );
                record.setAlternateURI( p_alternateUri );
                m_pluckerDocument.addRecord( record );
            }
            else
            {
                // break into segments
                int bytesPerRow = bitmapInfo.getBytesPerRow();
                // Rows per strip; for example, if getBytesPerRow() were 600, this gives 100, and
                // 250 rows give strips of 100, 100 and 50, named -segment0 to -segment2.
                int defaultSegmentHeight = maxBytes / bytesPerRow;
                int offset = 0;
                int segmentCount = 0;
                for ( int remainingHeight = height; remainingHeight > 0; )
                {
                    int segmentHeight = ( remainingHeight < defaultSegmentHeight ) ? remainingHeight : defaultSegmentHeight;
                    BitmapInfo segmentInfo = new BitmapInfo( width, segmentHeight, p_bpp );

                    int length = bytesPerRow * segmentHeight;
                    ImageRecord imageRecord = new ImageRecord( p_uri + "-segment" + ( segmentCount++ ), segmentInfo, imgBytes, offset, length );
                    m_pluckerDocument.addRecord( imageRecord );
                    offset += length;

                    remainingHeight -= segmentHeight;
                }

                // create composite image record from the segments
                String[] segmentURIs = new String[segmentCount];
                for ( int i = 0; i < segmentURIs.length; i++ )
                {
                    // These names must match those built in the loop above, which is why the same
                    // pattern and count are reused.
                    segmentURIs[i] = p_uri + "-segment" + i;
                }
                LinkableRecord record = new CompositeImageRecord( p_uri, segmentURIs, 1 );
                record.setAlternateURI( p_alternateUri );

                m_pluckerDocument.addRecord( record );
            }
        }
        finally
        {
            IOUtil.close( outByteStream );
        }
    }

    public BookMetadataModel getBookMeta()
    {
        return null;
    }

    /**
     * Read at each addHtmlRecord call, so it must be set before process() for the pages to be
     * split.
     */
    public void setChapterSplitTags( List<String> p_chapterSplitTags )
    {
        m_chapterSplitTags = p_chapterSplitTags;
    }

    public List<String> getChapterSplitTags()
    {
        return m_chapterSplitTags;
    }

    public boolean isIncludeToC()
    {
        return m_bIncludeToC;
    }

    /**
     * Read after each HTML page is parsed; text pages add no entries.
     */
    public void setIncludeToC( boolean p_inc )
    {
        m_bIncludeToC = p_inc;
    }

    /**
     * @return the spiderDepth
     */
    public SpiderDepthEnum getSpiderDepth()
    {
        return m_spiderDepth;
    }

    /**
     * @param p_spiderDepth the spiderDepth to set
     */
    public void setSpiderDepth( SpiderDepthEnum p_spiderDepth )
    {
        this.m_spiderDepth = p_spiderDepth;
    }

}
