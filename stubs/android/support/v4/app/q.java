package android.support.v4.app;

/** Stand-in: the support FragmentStatePagerAdapter under its shortened name. */
public abstract class q extends FragmentStatePagerAdapter {

    public q(FragmentManager manager) {
        super(manager);
    }

    public abstract Fragment a(int position);

    public abstract int b();

    public int a(Object object) {
        return super.getItemPosition(object);
    }

    public CharSequence c(int position) {
        return super.getPageTitle(position);
    }

    public void c() {
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return a(position);
    }

    @Override
    public int getCount() {
        return b();
    }

    @Override
    public int getItemPosition(Object object) {
        return a(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return c(position);
    }
}
