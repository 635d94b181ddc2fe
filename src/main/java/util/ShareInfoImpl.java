/*
 * Holds a share's name and a type mapped from the low 16 bits of the raw share type. Size,
 * allocation size and length are always zero and attributes always 17. Equality and hashing depend
 * on the name alone.
 */
package util;

import kotlin.jvm.internal.Intrinsics;

public class ShareInfoImpl implements ShareInfo {
	private final String name;
	private final int type;

	public ShareInfoImpl(String name, int type, String remark) {
		this.name = name;

		// For example 0x80000001 masks to 1 and maps to 6, 3 maps to 5, and every other value,
		// including 0, maps to 4.
		type &= 0xFFFF;
		switch (type) {
			case 1:
				this.type = 6;
				break;
			case 3:
				this.type = 5;
				break;
			default:
				this.type = 4;
				break;
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public long getSize() {
		return 0;
	}

	@Override
	public int getAttributes() {
		return 17;
	}

	@Override
	public long getAllocationSize() {
		return 0;
	}

	@Override
    public boolean equals(Object obj) {
		return obj instanceof ShareInfoImpl && Intrinsics.areEqual(this.getName(), ((ShareInfoImpl) obj).getName());
	}

	@Override
	public int hashCode() {
		String name = this.getName();

		return name != null ? name.hashCode() : super.hashCode();
	}

	@Override
	public long length() {
		return 0;
	}
}
