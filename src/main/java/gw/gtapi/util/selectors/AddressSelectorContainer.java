/*
 * Holds one parsed address row, built either from explicit fields or from a CSV column array. A
 * seventh column means the county sits at index 2 and every later field moves one position right.
 * The getters return the stored fields unchanged.
 */
package gw.gtapi.util.selectors;

public class AddressSelectorContainer  {

  /**
   * These indexes describe the six-column layout; in seven-column rows, state and the later fields
   * are one position further right.
   */
  public static final int POSITION_ADDRESSLINE = 0;
  public static final int POSITION_CITY = 1;
  public static final int POSITION_STATE = 2;
  public static final int POSITION_POSTALCODE = 3;
  public static final int POSITION_GEOCODESTATUS = 4;
  public static final int POSITION_SPATIAL_POINT = 5;

  private String _addressLine;
  private String _city;
  private String _county;
  private String _state;
  private String _postalCode;
  private String _geocodeStatus;
  private String _spatialPoint;

  public AddressSelectorContainer(String addressLine, String city, String county, String state, String postalCode, String geocodeStatus, String spatialPoint) {
    _addressLine = addressLine;
    _city = city;
    _county = county;
    _state = state;
    _postalCode = postalCode;
    _geocodeStatus = geocodeStatus;
    _spatialPoint = spatialPoint;
  }

  /**
   * The array needs at least six elements or the reads throw ArrayIndexOutOfBoundsException;
   * columns beyond index 6 are ignored.
   */
  public AddressSelectorContainer(String[] values) {
    _addressLine = values[AddressSelectorContainer.POSITION_ADDRESSLINE];
    _city = values[AddressSelectorContainer.POSITION_CITY];
    _county = null;
    _state = values[AddressSelectorContainer.POSITION_STATE];
    _postalCode = values[AddressSelectorContainer.POSITION_POSTALCODE];
    _geocodeStatus = values[AddressSelectorContainer.POSITION_GEOCODESTATUS];
    _spatialPoint = values[AddressSelectorContainer.POSITION_SPATIAL_POINT];
    // For [line, city, county, state, zip, status, point], county comes from index 2, state from
    // 3, postal code from 4, status from 5 and point from 6. Six-column rows leave county null.
    if (values.length > 6) {
      // there is a county value
      _county = values[AddressSelectorContainer.POSITION_STATE];
      _state = values[AddressSelectorContainer.POSITION_POSTALCODE];
      _postalCode = values[AddressSelectorContainer.POSITION_GEOCODESTATUS];
      _geocodeStatus = values[AddressSelectorContainer.POSITION_SPATIAL_POINT];
      _spatialPoint = values[6];
    }
  }


  public String getStreetAddress() {
    return _addressLine;
  }

  public String getCity() {
    return _city;
  }

  public String getCounty() {
    return _county;
  }

  public String getState() {
    return _state;
  }

  public String getPostalCode() {
    return _postalCode;
  }

  public String getGeocodeStatus() {
    return _geocodeStatus;
  }

  public String getSpatialPoint() {
    return _spatialPoint;
  }

}
