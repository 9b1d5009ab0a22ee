/*
 * Parses a version string of the form X.Y.Z, with an optional suffix starting at a dash, into
 * three VeSInteger parts and keeps the suffix apart. The numeric parts drive equals, hashCode,
 * compareTo and the partial compares, and none of these look at the suffix. toString rebuilds the
 * text with the suffix. Each instance also holds its own sorted map of about texts keyed by
 * version string, filled by AboutAdd and read by AboutGet.
 */
package lib.version;

import java.util.Map;
import java.util.TreeMap;

import lib.VeSUtil;
import lib.type.VeSInteger;

	public class VBIVersion implements Comparable<VBIVersion>
{	/*
	========================================================================
	C O N S T R U C T O R S
	========================================================================
	*/
	private VBIVersion
( )
	{
		// Leaves every part null; being private, only this class can call it.
		in_major    = null;
		in_minor    = null;
		in_release  = null;
		pre_release = null;
	}

	public VBIVersion
(	String as_version
)

	{
		// Stays null when the input is blank, so the check below rejects it; a null input fails
		// earlier on trim.
		String ls_version = null;
		if	(!as_version.trim().isEmpty
		()
		)
		{
			// A dash at index 0 is not taken as a suffix marker, so the whole text goes on to the
			// numeric parse.
			if	(as_version.indexOf
				( "-"
				) > 0
			)
			{
				/*
				====================================================
				 There is a pre release specification
				====================================================
				*/
				ls_version = as_version.substring
				( 0
				, as_version
				.indexOf
				( "-"
				)
				);

				// The suffix keeps its dash: for 2.10.3-rc1 it is -rc1 and the numeric text is
				// 2.10.3.
				pre_release = as_version.substring
				( as_version
				.indexOf
				( "-"
				)
				);
			}
			else	/*
				====================================================
				 There is no pre release specification
				====================================================
				*/
				ls_version = as_version;
		}

		VeSInteger ln_major   = null;
		VeSInteger ln_minor   = null;
		VeSInteger ln_release = null;

		if	(ls_version ==  null
			|| ls_version.isEmpty
			(
			)	
		)
			/*
			====================================================
			 No version informed
			====================================================
			*/
			throw new IllegalArgumentException
			( "Version must be specified"
			);

		String ls_part;
		int    ln_dot1;
		int    ln_dot2;
		// Each step assigns and tests in turn, and && stops at the first failure, so the parts are
		// stored only when all steps pass. Tracing 2.10.3: the first dot is at 1 and major 2 must
		// be above zero. The second dot is at 4 and must leave at least one char after the first,
		// so 1..2 and 1.2 fail. Minor 10 and release 3, the rest of the text, may be zero.
		if	(ls_version.indexOf
			( ' '
			) < 0
		&&	(ln_dot1
			= ls_version.indexOf
			( '.'
			)
			) > 0
		&&	VeSUtil.Decimal
			( ls_part
			= ls_version.substring
			( 0
			, ln_dot1
			)
			)
		&&	(ln_major
			= new VeSInteger
			( ls_part
			)
			).compareTo
			( VeSInteger.ZERO
			) > 0
			/*
			====================================================
			 Major version specified with positive number
			====================================================
			*/
		&&	(ln_dot2
				= ls_version.indexOf
				( '.'
				, ln_dot1 + 1
				)
				) > ln_dot1 + 1
			&&	VeSUtil.Decimal
				( ls_part
				= ls_version.substring
				( ln_dot1 + 1
				, ln_dot2
				)
				)
			&&	(ln_minor
				= new VeSInteger
				( ls_part
				)
				).compareTo
				(VeSInteger.ZERO
				) >= 0
			&&	VeSUtil.Decimal
				( ls_part
				= ls_version.substring
				( ln_dot2 + 1
				)
				)
			&&	(ln_release
				= new VeSInteger
				( ls_part
				)
				).compareTo
				(VeSInteger.ZERO
				) >= 0
		)
		{
			/*
			====================================================
			 Minor and Release versions are properly informed
			====================================================
			*/
			in_major   = ln_major;
			in_minor   = ln_minor;
			in_release = ln_release;
		}
		else	/*
			====================================================
			 Incorrect version informed
			====================================================
			*/
			throw new IllegalArgumentException
			( "Version (" + ls_version
			+ ") must have format \"X.Y.Z\" where \"X\""
			+ " and \"Y\" and \"Z\" must be positive numbers"
			+ " and \"X\" greater than zero"
			);
	}
	public final VeSInteger      in_major;
	public final VeSInteger      in_minor;
	public final VeSInteger      in_release;
							/**
							 * Keys are kept in natural String order, and AboutAdd lets each key be
							 * added only once.
							 */
							private final Map<String,String> io_map_about
                      = new TreeMap<String,String>
	( );
							/**
							 * Not part of equality, hashing or ordering.
							 */
							private String pre_release;

	/**
	 * putIfAbsent returns the earlier value when the key is already present, which triggers the
	 * exception and leaves the stored text unchanged.
	 */
	final public void AboutAdd
(	String as_version
,	String as_about
) throws IllegalArgumentException
   {	if	(io_map_about.putIfAbsent
		( as_version
		, as_about
		) != null
   )
		throw new IllegalArgumentException
	( "About informations of version "
	+ as_version + " already exists"
	);
   }
	final public String AboutGet
( )
{
	// Looks up under toString, so the key must include any suffix, e.g. 2.10.3-rc1 rather than
	// 2.10.3.
	return io_map_about.get
	(toString
	( )
	);
}
	final public String AboutGet
(	final String  as_version
)
	{	return io_map_about.get
( as_version
);
	}
	/*
	========================================================================
	C L A S S     L O C A L     S E R V I C E S
	========================================================================
	*/
	final public int MajorCompare
(	VBIVersion ao_version
)
	{
		return in_major.compareTo
    ( ao_version
    .in_major
    );
	}
	final public int MinorCompare
(	VBIVersion ao_version
)
	{	int ln_result;
		// Minor is compared only when the majors tie, and release is never compared, so 1.2.3
		// against 1.2.9 gives 0.
		if	((ln_result
			= in_major.compareTo
			  ( ao_version
			  .in_major
			  )
			) == 0
		)
			ln_result = in_minor.compareTo
			( ao_version
			.in_minor
			);
		return ln_result;
	}
	final public int ReleaseCompare
(	VBIVersion ao_version
)
	{	int ln_result;
		// Unlike compareTo, this returns the VeSInteger compareTo result rather than a difference
		// of parts.
		if	((ln_result
			= in_major.compareTo
			( ao_version
			.in_major
			)
			) == 0
		&&	(ln_result
			= in_minor.compareTo
			( ao_version
			.in_minor
			)
			) == 0
		)
			ln_result = in_release.compareTo
			( ao_version
			.in_release
			);
		return ln_result;
	}
	/*
	========================================================================
	C L A S S     S E R V I C E S     R E Q U E S T E D     F R O M
				===>      I N T E R F A C E S

				           Comparable<VBIVersion>
	========================================================================
	*/
	@Override
	public final int compareTo
( final VBIVersion ao_other
)
	{
		// Returns the difference of the first unequal part: 2.10.3 against 2.7.9 gives 10 - 7 = 3.
		// Equal parts give 0 even when the suffixes differ.
		return (in_major.equals
		( ao_other.in_major
		)
		       )
		       ?
		       (in_minor.equals
		       ( ao_other.in_minor
		       )
		       )
		       ?
		       ( in_release
		       . subtract
		       (ao_other .in_release
		       ) )
		       .intValue ( )
		       :
		       ( in_minor
		       . subtract
		       (ao_other .in_minor
		       ) )
		       .intValue ( )
		       :
		       ( in_major
		       . subtract
		       (ao_other .in_major
		       ) )
		       .intValue ( );
	}
	/*
	========================================================================
	C L A S S     S E R V I C E S     O V E R R I D I N G
	========================================================================
	*/
	@Override
	public final boolean equals
( final Object ao_other
)
	{	if	(ao_other
			instanceof
			VBIVersion
		&&	(this
			== ao_other
		||	in_major  .equals
			(((VBIVersion)ao_other)
			.in_major
			)
		&&	in_minor  .equals
			(((VBIVersion)ao_other)
			.in_minor
			)
		&&	in_release.equals
			(((VBIVersion)ao_other)
			.in_release
			)
		)
		)
			return true;
		else
			return false;
	}
	@Override
	public final int hashCode
( )
	{
		// Built from the same three parts that equals uses and leaves out the suffix, so versions
		// that are equal also hash alike.
		return (in_major
		       + "."
		       + in_minor
		       + "."
		       + in_release
		       )
		       . hashCode
		( );
	}
	@Override
	public final String toString
( )
	{
		// The suffix is appended with its leading dash as stored.
		return in_major
		       + "."
		       + in_minor
		       + "."
		       + in_release
		       + (pre_release
		       != null
		       ?
		       pre_release
		       :
		       ""
		       );
	}
}
