package se.dradedex.milenix;

/**
 * How files are transferred to an account's server. ftp, ftp4j, ftps and ftpes are the names
 * of older account files; {@link AccountProfile#getTransferProtocol()} maps them onto the
 * commons_ names.
 */
public enum TransferProtocol {
	ftp, ftp4j, ftps, ftpes, sftp, commons_ftp, commons_ftps, commons_ftpes
}
