package bg.market.sales.service;

import bg.market.sales.domain.TillLayoutAsset;
import bg.market.sales.dto.TillLayoutDtos;
import bg.market.sales.repository.TillLayoutAssetRepository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Хранилището на картинките от визуалния редактор ({@link bg.market.sales.domain.TillLayoutAsset}):
 * дедуплициране по съдържание, лимит по размер и размер в пиксели.
 */
@Service
public class TillLayoutAssetService {

  /** Таванът по размер на суровите байтове: 1 MB. */
  public static final int MAX_BYTES = 1024 * 1024;

  /** Таванът по размер на страна в пиксели. */
  public static final int MAX_SIDE = 2048;

  public static final String NOT_FOUND = "Картинката не е намерена.";

  /** Записът съществува, но съдържанието му липсва или не отговаря на отпечатъка. */
  public static final String NOT_ARRIVED = "Картинката още не е пристигнала на тази каса.";

  private final TillLayoutAssetRepository repository;
  private final Clock clock;

  @Autowired
  public TillLayoutAssetService(TillLayoutAssetRepository repository) {
    this(repository, Clock.systemUTC());
  }

  /** Тестовият шев: подаден часовник. */
  TillLayoutAssetService(TillLayoutAssetRepository repository, Clock clock) {
    this.repository = repository;
    this.clock = clock;
  }

  /**
   * Идентификаторът произтича от СЪДЪРЖАНИЕТО. {@code getBytes(UTF_8)}, а не
   * {@code String.getBytes()}: резултатът трябва да е един и същ на всяка платформа.
   */
  public static UUID idOf(String sha256) {
    // Lower-casing makes upper- and lower-case hex of the same digest map to one id. The prefix
    // keeps these name-based UUIDs apart from ids built from the same hash for other purposes.
    return UUID.nameUUIDFromBytes(("till-layout-asset:" + sha256.toLowerCase())
        .getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Приема суровите байтове на PNG или JPG картинка; една и съща картинка се пази веднъж.
   * Прекалено голям файл дава {@link TillLayoutService.TooLargeException}.
   */
  @Transactional
  public TillLayoutDtos.Asset upload(byte[] bytes, String user) {
    if (bytes == null || bytes.length == 0) {
      throw new IllegalArgumentException("Файлът е празен.");
    }
    // The byte limit is checked before any header parsing, so ImageIO never sees input over 1 MB.
    if (bytes.length > MAX_BYTES) {
      throw new TillLayoutService.TooLargeException(
          "Картинката е " + (bytes.length / 1024) + " KB - най-много " + (MAX_BYTES / 1024)
              + " KB.");
    }
    String mediaType = mediaTypeOf(bytes);
    if (mediaType == null) {
      throw new IllegalArgumentException("Приемат се само PNG и JPG картинки.");
    }
    // sizeOf rejects unreadable input itself. The range check also rejects a zero width or height
    // that a header may declare.
    int[] size = sizeOf(bytes);
    if (size[0] < 1 || size[1] < 1 || size[0] > MAX_SIDE || size[1] > MAX_SIDE) {
      throw new IllegalArgumentException("Картинката е "
          + size[0] + " x " + size[1] + " px - най-много " + MAX_SIDE + " px на страна.");
    }
    String sha256 = sha256(bytes);
    UUID id = idOf(sha256);
    // The id derives from the content hash, so uploading the same bytes again finds this row
    // instead of creating a second one.
    TillLayoutAsset existing = repository.findById(id).orElse(null);
    if (existing != null) {
      if (arrived(existing)) {
        return summary(existing);
      }
      // the row is known but its content is missing or wrong - fill it in with these bytes
      existing.setContent(bytes);
      return summary(repository.save(existing));
    }
    return summary(repository.save(TillLayoutAsset.builder()
        .id(id)
        .sha256(sha256)
        .mediaType(mediaType)
        .width(size[0])
        .height(size[1])
        .sizeBytes(bytes.length)
        .content(bytes)
        .createdAt(clock.instant())
        .createdBy(user)
        .build()));
  }

  /** Връща картинката само ако съдържанието ѝ вече е тук и отговаря на отпечатъка. */
  @Transactional(readOnly = true)
  public TillLayoutAsset get(UUID id) {
    TillLayoutAsset asset = repository.findById(id)
        .orElseThrow(() -> new NoSuchElementException(NOT_FOUND));
    // A row whose content is missing or fails the hash check gets NOT_ARRIVED rather than
    // NOT_FOUND, so callers can tell the two apart.
    if (!arrived(asset)) {
      throw new NoSuchElementException(NOT_ARRIVED);
    }
    return asset;
  }

  /** Съдържанието е налице и отпечатъкът му съвпада със записания. */
  private static boolean arrived(TillLayoutAsset asset) {
    byte[] content = asset.getContent();
    // The comparison ignores case because sha256() produces lowercase but the stored value may be
    // in either case.
    return content != null && content.length > 0
        && sha256(content).equalsIgnoreCase(asset.getSha256());
  }

  /** По БАЙТОВЕ, не по разширението: {@code kitchen.jpg}, който съдържа BMP, се отхвърля. */
  static String mediaTypeOf(byte[] bytes) {
    // PNG is identified by its fixed 8-byte signature. The & 0xFF is needed because Java bytes are
    // signed, so 0x89 would otherwise never match.
    if (bytes.length >= 8 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P'
        && bytes[2] == 'N' && bytes[3] == 'G' && bytes[4] == '\r'
        && bytes[5] == '\n' && bytes[6] == 0x1A && bytes[7] == '\n') {
      return "image/png";
    }
    // JPEG is identified by the start-of-image marker FF D8 followed by the first byte of the next
    // marker.
    if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8
        && (bytes[2] & 0xFF) == 0xFF) {
      return "image/jpeg";
    }
    return null;
  }

  /** Чете само заглавката за ширина и височина, без да декодира изображението. */
  static int[] sizeOf(byte[] bytes) {
    try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
      // createImageInputStream can return null when no stream provider accepts the source, so null
      // is treated the same as having no reader.
      Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
      if (readers == null || !readers.hasNext()) {
        throw new IllegalArgumentException("Картинката не може да се прочете.");
      }
      ImageReader reader = readers.next();
      try {
        // Seek-forward-only mode with metadata ignored is enough to read the header dimensions.
        reader.setInput(in, true, true);
        // Only image 0 is measured. Any further frames in the file are not checked against
        // MAX_SIDE.
        return new int[]{reader.getWidth(0), reader.getHeight(0)};
      } finally {
        reader.dispose();
      }
    } catch (IOException | RuntimeException ex) {
      // The "cannot be read" refusal above keeps its message. An IllegalArgumentException thrown
      // by the reader itself also passes through unchanged, and everything else becomes "damaged".
      if (ex instanceof IllegalArgumentException refused) {
        throw refused;
      }
      throw new IllegalArgumentException("Картинката е повредена.");
    }
  }

  /** Lowercase hex. */
  static String sha256(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException ex) {
      // every conforming JVM is required to ship SHA-256
      throw new IllegalStateException("SHA-256 is missing from this JVM", ex);
    }
  }

  private static TillLayoutDtos.Asset summary(TillLayoutAsset asset) {
    return new TillLayoutDtos.Asset(asset.getId(), asset.getSha256(), asset.getMediaType(),
        asset.getWidth(), asset.getHeight(), asset.getSizeBytes(), asset.getCreatedAt());
  }
}
